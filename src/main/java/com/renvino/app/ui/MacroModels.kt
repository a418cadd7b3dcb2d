package com.renvino.app.ui

/** One macro step; delay (seconds) is var so the editor can change it in place. */
data class MacroStep(val device: Int, val action: String, val intensity: Float, var delay: Float)

/** A preset in the editor; builtin ones are copied into a custom slot when renamed. */
data class PresetSlot(var name: String, val steps: MutableList<MacroStep>, val builtin: Boolean)

/** One recorded action with its elapsedRealtime timestamp in milliseconds. */
data class RecordingEntry(val device: Int, val action: String, val intensity: Float, val timestamp: Long)
