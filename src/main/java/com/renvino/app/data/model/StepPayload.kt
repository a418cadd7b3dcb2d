/*
 * Describes one step: an integer device, an action string, and float intensity and delay.
 */
package com.renvino.app.data.model

data class StepPayload(
    val device: Int,
    val action: String,
    val intensity: Float,
    val delay: Float
)
