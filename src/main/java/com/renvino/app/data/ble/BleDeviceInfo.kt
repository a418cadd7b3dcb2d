package com.renvino.app.data.ble

import android.bluetooth.BluetoothDevice

/**
 * The returned description of a BLE device that was found.
 */
data class BleDeviceInfo(
    val name: String,
    val deviceId: String,
    val address: String,
    val device: BluetoothDevice,
    val rssi: Int = 0
)
