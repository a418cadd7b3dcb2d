package com.renvino.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renvino.app.R
import com.renvino.app.data.model.LoginRequest
import com.renvino.app.ui.setup.SetupActivity
import com.renvino.app.util.TokenManager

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
            signIn("Login failed", { loginBtn.isEnabled = true }, { it.login(LoginRequest(username, password)) }) { devices ->
                devices.firstOrNull()?.let { TokenManager.saveDeviceInfo(this, it.id, it.deviceId, it.name ?: "CT-Box", it.bleMac ?: "") }
            }
        }
        findViewById<Button>(R.id.registerBtn).setOnClickListener {
            startActivity(Intent(this, SetupActivity::class.java))
        }
    }
}
