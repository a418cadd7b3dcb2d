/*
 * Sends a new name for the device whose id TokenManager stores to the server, and switches to the
 * main thread only to report either a failed response or a thrown exception.
 */
package com.renvino.app

import com.renvino.app.data.api.RetrofitClient
import com.renvino.app.util.TokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.renameDevice(name: String) {
    // Without a stored device id, nothing is sent and no error is shown.
    val did = TokenManager.getPrismaDeviceId(this) ?: return
    try {
        val resp = RetrofitClient.create(this).updateDeviceName(did, mapOf("name" to name))
        if (!resp.isSuccessful) {
            // Falls back to "code 404", for example, when the response has no error body.
            val err = resp.errorBody()?.string() ?: "code ${resp.code()}"
            withContext(Dispatchers.Main) { showRenameServerError(this@renameDevice, err) }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showRenameNetworkError(this@renameDevice, e) }
    }
}
