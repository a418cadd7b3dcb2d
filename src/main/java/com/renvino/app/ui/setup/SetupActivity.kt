package com.renvino.app.ui.setup

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renvino.app.R
import com.renvino.app.data.ble.BleManager
import com.renvino.app.data.model.RegisterRequest
import com.renvino.app.ui.login.signIn
import com.renvino.app.util.TokenManager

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
            signIn("Registration failed", { registerBtn.isEnabled = true },
                { it.register(RegisterRequest(username, email, password, deviceId)) }) { devices ->
                val device = devices.firstOrNull { it.deviceId == deviceId } ?: devices.firstOrNull()
                device?.let { TokenManager.saveDeviceInfo(this, it.id, it.deviceId, it.name ?: boxName, it.bleMac ?: bleMac) }
                // MainActivity opens its own connection, and BleManager refuses a second one.
                BleManager.get(this).disconnect()
            }
        }
    }
}
