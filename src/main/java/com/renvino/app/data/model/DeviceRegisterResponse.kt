/*
 * Holds a device registration result, where primary status and invite quota may be null.
 */
package com.renvino.app.data.model

data class DeviceRegisterResponse(
    val success: Boolean,
    val isPrimary: Boolean? = null,
    val inviteQuota: Int? = null
)
