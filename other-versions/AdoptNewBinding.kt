/*
 * Stores a fresh device list on the activity and, when the current device is in it, copies its
 * saved modes (non-momentary entries become latch; toy levels clamp to 1..4, so 7 gives 4) before
 * redrawing the cards.
 */
package com.renvino.app

import com.renvino.app.data.model.DeviceItem

fun adoptNewBinding(activity: MainActivity, list: List<DeviceItem>) {
    activity.devices = list
    // With no matching id, returns before the card refresh.
    val dev = list.firstOrNull { it.id == activity.deviceId } ?: return
    try {
        // Restore per-channel modes from the device's stored GPIO config
        (dev.gpioConfig as? Map<*, *>)?.let { cfg ->
            (cfg["deviceModes"] as? List<*>)?.forEachIndexed { i, m ->
                if (i < 6) activity.deviceModes[i] = if (m == "momentary") "momentary" else "latch"
            }
            (cfg["toyModes"] as? List<*>)?.forEachIndexed { i, m ->
                if (i < 2) activity.toyModes[i] = ((m as? Number)?.toInt() ?: 1).coerceIn(1, 4)
            }
        }
    } catch (e: Exception) {}
    activity.refreshDeviceCards()
}
