package com.renvino.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renvino.app.MainActivity
import com.renvino.app.R
import com.renvino.app.data.api.RetrofitClient
import com.renvino.app.data.api.errorText
import com.renvino.app.data.model.LoginRequest
import com.renvino.app.ui.setup.SetupActivity
import com.renvino.app.util.TokenManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        val usernameInput = findViewById<EditText>(R.id.usernameInput)
        val passwordInput = findViewById<EditText>(R.id.passwordInput)
        val loginBtn = findViewById<Button>(R.id.loginBtn)

        loginBtn.setOnClickListener {
            val username = usernameInput.text.toString().trim()
            val password = passwordInput.text.toString()
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please enter username and password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            loginBtn.isEnabled = false
            login(username, password) { loginBtn.isEnabled = true }
        }
        findViewById<Button>(R.id.registerBtn).setOnClickListener {
            startActivity(Intent(this, SetupActivity::class.java))
        }
    }

    /** onFailed runs on Main after a refused login or a network error. */
    private fun login(username: String, password: String, onFailed: () -> Unit) {
        val ctx = this
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val api = RetrofitClient.create(ctx)
                val response = api.login(LoginRequest(username, password))
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    val msg = errorText(response.errorBody()?.string(), "Login failed")
                    withContext(Dispatchers.Main) {
                        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                        onFailed()
                    }
                    return@launch
                }
                TokenManager.saveToken(ctx, body.token)
                TokenManager.saveUser(ctx, body.user.id, body.user.username)
                // A failed device lookup does not block the login; MainActivity works without one.
                val device = runCatching { api.getDevices().body()?.firstOrNull() }.getOrNull()
                device?.let { TokenManager.saveDeviceInfo(ctx, it.id, it.deviceId, it.name ?: "CT-Box", it.bleMac ?: "") }
                withContext(Dispatchers.Main) {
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
