package com.renvino.app.ui.login

import android.content.Intent
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renvino.app.MainActivity
import com.renvino.app.data.api.ApiService
import com.renvino.app.data.api.RetrofitClient
import com.renvino.app.data.model.DeviceItem
import com.renvino.app.data.model.LoginResponse
import com.renvino.app.util.TokenManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import retrofit2.Response

/**
 * Sends a login or a registration on IO. Accepted: the token and user are stored, the user's
 * devices go to [storeDevice], and MainActivity opens. A refusal shows the server's error text (else
 * [fallback]) and a network error says so; both then run [onFailed] on Main.
 */
internal fun AppCompatActivity.signIn(
    fallback: String,
    onFailed: () -> Unit,
    call: suspend (ApiService) -> Response<LoginResponse>,
    storeDevice: (List<DeviceItem>) -> Unit
) {
    val ctx = this
    CoroutineScope(Dispatchers.IO).launch {
        try {
            val api = RetrofitClient.create(ctx)
            val response = call(api)
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                val msg = errorText(response.errorBody()?.string(), fallback)
                withContext(Dispatchers.Main) {
                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                    onFailed()
                }
                return@launch
            }
            TokenManager.saveToken(ctx, body.token)
            TokenManager.saveUser(ctx, body.user.id, body.user.username)
            // A failed device lookup does not block the sign-in; MainActivity works without one.
            storeDevice(runCatching { api.getDevices().body() }.getOrNull().orEmpty())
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

/** The "error" field of a JSON error body, else the raw body, else [fallback] when the body is empty. */
private fun errorText(body: String?, fallback: String): String {
    if (body.isNullOrBlank()) return fallback
    val msg = try {
        val json = JSONObject(body)
        if (json.isNull("error")) "" else json.optString("error")
    } catch (e: Exception) {
        ""
    }
    return msg.ifBlank { body }
}
