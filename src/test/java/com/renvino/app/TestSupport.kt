package com.renvino.app

import android.content.Context
import android.os.Looper
import com.renvino.app.util.TokenManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import stubs.ctbox.CtBox

/** Runs the main looper and polls [cond] until it holds (work on Dispatchers.IO and the server runs on real threads). */
fun waitFor(what: String, timeoutMs: Long = 10_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(20)
    }
}

/** One call to the stand-in server's REST API, as another client would make it: (status, body). */
fun api(method: String, path: String, body: JSONObject? = null, token: String? = null): Pair<Int, String> {
    StandInServer.start()
    val conn = URL(StandInServer.baseUrl + path).openConnection() as HttpURLConnection
    conn.requestMethod = method
    conn.setRequestProperty("Content-Type", "application/json")
    token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
    if (body != null) { conn.doOutput = true; conn.outputStream.use { it.write(body.toString().toByteArray()) } }
    val code = conn.responseCode
    val text = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText() ?: ""
    return code to text
}

/** A new account on the server that owns [box]: (token, the device's JSON). */
fun signUp(box: CtBox, username: String = "user${System.nanoTime()}", password: String = "secret1"): Pair<String, JSONObject> {
    val (_, reg) = api("POST", "api/auth/register", JSONObject().put("username", username)
        .put("email", "$username@example.com").put("password", password).put("deviceId", box.id))
    val token = JSONObject(reg).getString("token")
    return token to JSONArray(api("GET", "api/devices", token = token).second).getJSONObject(0)
}

/** Signs up an owner of [box] and stores the session as LoginActivity would, so MainActivity starts logged in. */
fun loggedInWith(ctx: Context, box: CtBox): Pair<String, JSONObject> {
    val (token, device) = signUp(box)
    TokenManager.saveToken(ctx, token)
    TokenManager.saveUser(ctx, "id", "owner")
    TokenManager.saveDeviceInfo(ctx, device.getString("id"), box.id, "CT-Box", box.address)
    return token to device
}
