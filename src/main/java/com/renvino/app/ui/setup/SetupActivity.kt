package com.renvino.app.ui.setup

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renvino.app.MainActivity
import com.renvino.app.R
import com.renvino.app.data.api.RetrofitClient
import com.renvino.app.data.api.errorText
import com.renvino.app.data.ble.BleManager
import com.renvino.app.data.model.RegisterRequest
import com.renvino.app.util.TokenManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** First run of a new box owner: find and connect the CT-Box, then register bound to its ID. */
class SetupActivity : AppCompatActivity() {

    private var deviceId = ""
    private var boxName = "CT-Box"
    private var bleMac = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)

        val scanLayout = findViewById<LinearLayout>(R.id.scanLayout)
        val formLayout = findViewById<LinearLayout>(R.id.formLayout)
        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        val scanStatus = findViewById<TextView>(R.id.scanStatus)
        val ble = BleManager.get(this)

        ble.findCtBox(timeoutMs = 10_000) { found ->
            runOnUiThread {
                if (found == null) {
                    scanStatus.text = "No CT-Box found"
                    progressBar.visibility = View.GONE
                    Toast.makeText(this, "No CT-Box found", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                scanStatus.text = "Connecting..."
                ble.connect(
                    found.device,
                    onConnected = { id, name ->
                        runOnUiThread {
                            deviceId = id
                            boxName = name
                            bleMac = found.address
                            scanLayout.visibility = View.GONE
                            formLayout.visibility = View.VISIBLE
                        }
                    },
                    onError = { msg ->
                        runOnUiThread {
                            scanStatus.text = msg
                            progressBar.visibility = View.GONE
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                        }
                    }
                )
            }
        }

        val registerBtn = findViewById<Button>(R.id.registerBtn)
        registerBtn.setOnClickListener {
            val username = findViewById<EditText>(R.id.usernameInput).text.toString().trim()
            val email = findViewById<EditText>(R.id.emailInput).text.toString().trim()
            val password = findViewById<EditText>(R.id.passwordInput).text.toString()
            if (username.isEmpty() || email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please fill in all fields", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            registerBtn.isEnabled = false
            register(RegisterRequest(username, email, password, deviceId)) { registerBtn.isEnabled = true }
        }
    }

    /** onFailed runs on Main after a refused registration or a network error. */
    private fun register(request: RegisterRequest, onFailed: () -> Unit) {
        val ctx = this
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = RetrofitClient.create(ctx)
                val response = api.register(request)
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    val msg = errorText(response.errorBody()?.string(), "Registration failed")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                        onFailed()
                    }
                    return@launch
                }
                TokenManager.saveToken(ctx, body.token)
                TokenManager.saveUser(ctx, body.user.id, body.user.username)
                val devices = runCatching { api.getDevices().body() }.getOrNull().orEmpty()
                val device = devices.firstOrNull { it.deviceId == deviceId } ?: devices.firstOrNull()
                device?.let { TokenManager.saveDeviceInfo(ctx, it.id, it.deviceId, it.name ?: boxName, it.bleMac ?: bleMac) }
                withContext(Dispatchers.Main) {
                    // MainActivity opens its own connection, and BleManager refuses a second one.
                    BleManager.get(ctx).disconnect()
                    startActivity(Intent(ctx, MainActivity::class.java))
                    finish()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(ctx, "Network error: ${e.message}", Toast.LENGTH_LONG).show()
                    onFailed()
                }
            }
        }
    }
}
