/*
 * Carries sign-up fields; device ID and invite code are optional and default to null.
 */
package com.renvino.app.data.model

data class RegisterRequest(
    val username: String,
    val email: String,
    val password: String,
    val deviceId: String? = null,
    val inviteCode: String? = null
)
