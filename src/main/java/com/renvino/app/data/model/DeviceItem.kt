/*
 * Holds one device entry; bleMac and gpioConfig default to null when omitted.
 */
package com.renvino.app.data.model

data class DeviceItem(
    val id: String,
    val deviceId: String,
    val name: String?,
    val online: Boolean,
    val bleMac: String? = null,
    val gpioConfig: Any? = null
)
