/*
 * Pairs a device ID with an optional BLE MAC, which defaults to null.
 */
package com.renvino.app.data.model

data class DeviceRegisterRequest(
    val deviceId: String,
    val bleMac: String? = null
)
