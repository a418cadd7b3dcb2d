package com.renvino.app.data.ble

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.renvino.app.waitFor
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteDiscovererTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mac = RemoteDiscoverer.REMOTE_MAC
    private val svcUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    private val chUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")

    /** A remote at [mac] whose GATT offers one service with a readable characteristic (value 01 FF). */
    private fun remote(reachable: Boolean) {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val service = BluetoothGattService(svcUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(chUuid, BluetoothGattCharacteristic.PROPERTY_READ, 0)
            .apply { value = byteArrayOf(0x01, 0xFF.toByte()) })
        shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            Handler(Looper.getMainLooper()).post {
                if (reachable) shadowOf(gatt).notifyConnection(mac)
                else shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
            }
        }
    }

    @Test fun discoverLogsTheServicesAndTheReadValue() {
        remote(reachable = true)
        val logs = mutableListOf<String>(); val errors = mutableListOf<String>()
        RemoteDiscoverer(app).discover(mac, { logs += it }, { errors += it })
        waitFor("ready") { logs.any { it.startsWith("READY") } }
        assertTrue(logs.joinToString("\n"), logs.any { "Svc: $svcUuid" in it && "Ch: $chUuid [R]" in it })
        assertTrue(logs.contains("READ: $chUuid \u2192 01 FF"))
        assertTrue(errors.isEmpty())
    }

    @Test fun failedConnectionReportsAnError() {
        remote(reachable = false)
        val errors = mutableListOf<String>()
        RemoteDiscoverer(app).discover(mac, {}, { errors += it })
        waitFor("error") { errors.isNotEmpty() }
        assertEquals(listOf("Connection failed (status=133). Try again while holding remote button."), errors)
    }
}
