/*
 * Wraps a whole list of preset payloads in one body object.
 */
package com.renvino.app.data.model

data class PresetSyncBody(
    val presets: List<PresetPayload>
)
