package com.renvino.app

import com.renvino.app.data.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun renameDevice(activity: MainActivity, newName: String) {
    try {
        val resp = RetrofitClient.create(activity).updateDeviceName(
            activity.prismaDeviceId(), mapOf("name" to newName)
        )
        // A refusal is shown with the server's error, or its status code when it sends none.
        if (!resp.isSuccessful) withContext(Dispatchers.Main) { showRenameServerError(activity, resp.errorBody()?.string() ?: "code ${resp.code()}") }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showRenameNetworkError(activity, e) }
    }
}
