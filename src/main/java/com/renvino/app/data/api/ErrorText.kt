package com.renvino.app.data.api

import org.json.JSONObject

/**
 * The "error" field of a JSON error body, else the raw body, else [fallback] when the body is
 * empty.
 */
internal fun errorText(body: String?, fallback: String): String {
    if (body.isNullOrBlank()) return fallback
    val msg = try {
        val json = JSONObject(body)
        if (json.isNull("error")) "" else json.optString("error")
    } catch (e: Exception) {
        ""
    }
    return msg.ifBlank { body }
}
