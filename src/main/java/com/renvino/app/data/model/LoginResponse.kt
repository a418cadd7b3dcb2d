/*
 * Pairs a token string with a UserInfo profile as one login result.
 */
package com.renvino.app.data.model

data class LoginResponse(
    val token: String,
    val user: UserInfo
)
