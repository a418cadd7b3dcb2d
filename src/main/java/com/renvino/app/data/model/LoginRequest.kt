package com.renvino.app.data.model

/** Credentials sent to the login endpoint; both fields are required. */
data class LoginRequest(val username: String, val password: String)
