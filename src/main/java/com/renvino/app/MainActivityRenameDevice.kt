package com.renvino.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only runs when a device id is known; otherwise the rename is silently skipped.
 */
internal suspend fun MainActivity.renameDevice(name: String) {
    val did = deviceId ?: return
    try {
        val resp = api.updateDeviceName(did, mapOf("name" to name))
        if (!resp.isSuccessful) {
            // Falls back to the HTTP status code when the server sends no error body.
            val err = resp.errorBody()?.string() ?: "code ${resp.code()}"
            withContext(Dispatchers.Main) { showRenameError(err) }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showRenameFailure(e) }
    }
}
