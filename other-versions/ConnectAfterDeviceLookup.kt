/*
 * Marks the device lookup finished, then starts the BLE connection.
 */
package com.renvino.app

fun connectAfterDeviceLookup(activity: MainActivity) {
    activity.deviceLookupDone = true
    activity.connectBle()
}
