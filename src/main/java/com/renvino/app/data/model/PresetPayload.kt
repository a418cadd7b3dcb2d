/*
 * Groups an ordered list of step payloads under one preset name.
 */
package com.renvino.app.data.model

data class PresetPayload(
    val name: String,
    val steps: List<StepPayload>
)
