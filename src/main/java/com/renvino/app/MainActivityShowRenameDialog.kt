package com.renvino.app

import com.renvino.app.data.api.RetrofitClient

suspend fun renameDevice(activity: MainActivity, newName: String) {
    try {
        RetrofitClient.create(activity).updateDeviceName(
            activity.prismaDeviceId(), mapOf("name" to newName)
        )
    } catch (e: Exception) {
        // A failed rename on the server is ignored.
    }
}
