/*
 * Checks RemoteDiscoverer against a shadowed remote whose GATT connection an interceptor controls.
 * When reachable, the remote exposes one service and delays each read and descriptor write reply
 * through the main looper. The test then checks the logged service listing and read value, and
 * that requests never overlap. When unreachable, the connection fails, the discoverer falls back
 * to Bluetooth discovery, and a found-device broadcast leads to the reported error.
 */
package com.renvino.app.data.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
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
    private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    /**
     * pending is set when a delayed reply is queued and cleared when it runs, so a second request
     * before then counts as an overlap.
     */
    private var pending = false; private var overlaps = 0

    /**
     * A remote at [mac] whose GATT offers one service with a notifying characteristic and a readable one
     * (value 01 FF). Like a real stack it answers reads and descriptor writes later, one at a time.
     */
    private fun remote(reachable: Boolean) {
        shadowOf(adapter).setEnabled(true)
        val service = BluetoothGattService(svcUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
            .apply { addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0)) })
        service.addCharacteristic(BluetoothGattCharacteristic(chUuid, BluetoothGattCharacteristic.PROPERTY_READ, 0)
            .apply { value = byteArrayOf(0x01, 0xFF.toByte()) })
        // Runs when a GATT connection to the remote is opened, before any callback is delivered.
        shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            // Posting lets the discoverer's own callback be installed first, so it can be wrapped.
            Handler(Looper.getMainLooper()).post {
                val cb = shadowOf(gatt).gattCallback
                fun later(op: () -> Unit) {
                    if (pending) overlaps++; pending = true; Handler(Looper.getMainLooper()).post { pending = false; op() }
                }
                // Connection and discovery callbacks pass straight through. Read and descriptor
                // write replies go through later, which delays each one by a looper turn.
                shadowOf(gatt).setGattCallback(object : BluetoothGattCallback() {
                    override fun onConnectionStateChange(g: BluetoothGatt, s: Int, n: Int) = cb.onConnectionStateChange(g, s, n)
                    override fun onServicesDiscovered(g: BluetoothGatt, s: Int) = cb.onServicesDiscovered(g, s)
                    override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) = later { cb.onCharacteristicRead(g, c, s) }
                    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) = later { cb.onDescriptorWrite(g, d, s) }
                })
                // An unreachable remote reports a disconnect with status 133 in place of a
                // connection.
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
        // The read value must be logged as space-separated upper-case hex bytes after an arrow.
        assertTrue(logs.contains("READ: $chUuid \u2192 01 FF"))
        // Zero overlaps shows the discoverer waited for each reply before issuing its next read or
        // descriptor write.
        assertTrue(errors.isEmpty()); assertEquals(0, overlaps)
    }

    @Test fun failedConnectionFallsBackToDiscoveryThenReportsAnError() {
        remote(reachable = false)
        val logs = mutableListOf<String>(); val errors = mutableListOf<String>()
        RemoteDiscoverer(app).discover(mac, { logs += it }, { errors += it })
        waitFor("discovery") { "Starting Bluetooth discovery..." in logs }  // the direct attempt failed
        // Stands for discovery finding the remote, which makes the discoverer try to connect
        // again.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(mac)))
        waitFor("error") { errors.isNotEmpty() }
        // That second attempt fails too, so exactly one error, carrying the status, is expected.
        assertEquals(listOf("Connection failed (status=133). Try again while holding remote button."), errors)
    }
}
