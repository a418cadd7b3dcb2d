/*
 * Flags the device lookup as done, then begins connecting over BLE.
 */
package com.renvino.app

fun reconnectAfterDeviceLookup(activity: MainActivity) {
    activity.deviceLookupDone = true
    activity.connectBle()
}
