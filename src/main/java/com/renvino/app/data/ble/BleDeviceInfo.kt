package com.renvino.app.data.ble

import android.bluetooth.BluetoothDevice

/**
 * Возвращаемый объект описывающий найденный BLE-девайс.
 */
data class BleDeviceInfo(
    val name: String,
    val deviceId: String,
    val address: String,
    val device: BluetoothDevice,
    val rssi: Int = 0
)
