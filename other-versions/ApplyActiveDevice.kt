/*
 * Marks lookup finished, then applies the given device; on null it clears the connecting flag,
 * refreshes status, starts BLE and prompts binding.
 */
package com.renvino.app

import com.renvino.app.data.model.DeviceItem

fun applyActiveDevice(activity: MainActivity, active: DeviceItem?) {
    activity.deviceLookupDone = true
    if (active != null) activity.applyDevice(active) else {
        activity.bleConnecting = false
        activity.updateOnlineStatus()
        activity.connectBle()
        activity.promptBindDevice()
    }
}
