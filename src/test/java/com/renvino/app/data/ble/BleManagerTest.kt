package com.renvino.app.data.ble

import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import com.renvino.app.waitFor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ctbox.CtBox

@RunWith(RobolectricTestRunner::class)
class BleManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the adapter from the current application's Bluetooth service.
     */
    private val adapter get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Connects the shared BleManager to [address]; returns what onConnected / onError got. */
    private fun connect(address: String, resolved: MutableList<String>? = null): MutableList<String> {
        val out = mutableListOf<String>()
        BleManager.get(app).connect(adapter.getRemoteDevice(address), { id, name -> out += "$id/$name" },
            { out += "error: $it" }, onAddressResolved = resolved?.let { r -> { r += it } })
        shadowOf(Looper.getMainLooper()).idle()
        return out
    }

    private fun connectedTo(box: CtBox): BleManager {
        val out = connect(box.address)
        waitFor("connected") { out.isNotEmpty() }
        assertEquals(listOf("${box.id}/${box.name}"), out)
        return BleManager.get(app)
    }

    @Test fun scanDevicesReportsEachCtBoxOnceAndFinishesAfter15s() {
        val a = CtBox(id = "BOX-scan-a").install(app)
        val b = CtBox("24:0A:C4:00:00:02", "BOX-scan-b", "Kitchen").install(app)  // found by its service UUID
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // A second result for an already reported box must not add another entry.
        scanner.addScanResult(ScanResult(adapter.getRemoteDevice(a.address), null, -80, 5))  // the box seen again
        val other = adapter.getRemoteDevice("11:22:33:44:55:66").also { shadowOf(it).setName("Headphones") }
        scanner.addScanResult(ScanResult(other, null, -40, 0))
        val found = mutableListOf<String>(); var finished = false
        // Scan errors land in the same list, so any error would break the size check below.
        BleManager.get(app).scanDevices({ found += "${it.address} ${it.name}" }, { finished = true }, { found += it })
        assertEquals(setOf("${a.address} CT-Box", "${b.address} Kitchen"), found.toSet())
        assertEquals(2, found.size)
        // 14 900 ms plus the next 100 ms brings the clock to exactly 15 s, the point where the
        // finish callback must fire.
        idleFor(14_900); assertFalse(finished)
        idleFor(100); assertTrue(finished)
    }

    @Test fun findCtBoxMatchesTheFirstFiveOctetsOnly() {
        val box = CtBox(id = "BOX-find").install(app)
        val bm = BleManager.get(app)
        val hits = mutableListOf<String?>()
        bm.findCtBox(4000) { hits += it?.address }
        // The lower-case address differs only in its last octet, so it still matches the box, and
        // both callbacks fire at once.
        bm.findCtBox(4000, "24:0a:c4:12:34:99") { hits += it?.address }
        assertEquals(listOf(box.address, box.address), hits)
        hits.clear()
        // This address differs in its fifth octet, so nothing matches. The callback must fire
        // once, with null, when the 4000 ms timeout ends.
        bm.findCtBox(4000, "24:0A:C4:12:35:56") { hits += it?.address }
        idleFor(3_900); assertTrue(hits.isEmpty())
        idleFor(100); assertEquals(listOf(null), hits)
        idleFor(5_000); assertEquals(1, hits.size)
    }

    @Test fun connectReadsIdAndNameAndRefusesASecondConnect() {
        val box = CtBox(id = "BOX-conn", name = "Garage").install(app)
        val bm = connectedTo(box)
        assertTrue(bm.isConnected); assertEquals("Garage", bm.deviceName)
        // With a live connection, a second connect must report only the error and never reach
        // onConnected.
        assertEquals(listOf("error: Already connected to a CT-Box"), connect(box.address))
    }

    @Test fun connectRescansAndFollowsABoxWhoseLastOctetDiffers() {
        val box = CtBox(id = "BOX-moved").install(app)
        val resolved = mutableListOf<String>()
        val out = connect("24:0A:C4:12:34:00", resolved)  // saved address: no answer there
        assertTrue(out.isEmpty())
        idleFor(10_000)  // connect timeout -> rescan by prefix
        waitFor("connected") { out.isNotEmpty() }
        assertEquals(listOf(box.address), resolved)
        assertEquals(listOf("BOX-moved/CT-Box"), out)
    }

    @Test fun connectRetriesAreBoundedAndALaterConnectWorks() {
        // A box that never answers makes every connect attempt fail.
        val box = CtBox(id = "BOX-down").install(app).apply { reachable = false }
        val out = connect(box.address)
        idleFor(60_000)
        assertEquals(listOf("error: Connection failed (status=133)"), out)
        // Each attempt creates a new GATT object on the device shadow, so three objects mean three
        // attempts, after which the single error is reported.
        assertEquals(3, shadowOf(adapter.getRemoteDevice(box.address)).bluetoothGatts.size)
        box.reachable = true
        connectedTo(box)
    }

    @Test fun switchAndMotorWritesReachTheirSlots() {
        val box = CtBox(id = "BOX-sw").install(app)
        val bm = connectedTo(box)
        bm.setSwitch(1, true); assertTrue(box.isOn(1))
        bm.setSwitch(1, false); assertEquals(0, box.switchValue(1))
        bm.setSwitch(6, true)  // past the six switches: ignored
        // Motor duties land in the same slots switchValue reads. 300 should arrive as 255 and -5
        // as 0, and index 3 leaves slot 3 unwritten.
        bm.setMotorDuty(0, 300); bm.setMotorDuty(2, -5); bm.setMotorDuty(3, 100)
        assertEquals(255, box.switchValue(0)); assertEquals(0, box.switchValue(2)); assertNull(box.switchValue(3))
    }

    @Test fun toyStopAllAndNameWritesReachTheBox() {
        val box = CtBox(id = "BOX-toy").install(app)
        val bm = connectedTo(box)
        // Toy 0 writes slot 4, and toys 1 and 3 both write slot 5. 12 should arrive as 9, 7 as 4,
        // 2 as 2 and -1 as 0.
        bm.setToyMode(0, 12); assertEquals(9, box.switchValue(4))
        bm.setToyMode(1, 7); assertEquals(4, box.switchValue(5))
        bm.setToyMode(3, 2); assertEquals(2, box.switchValue(5))
        bm.setToyMode(0, -1); assertEquals(0, box.switchValue(4))
        bm.stopAllToys(); assertTrue(box.stopAllWritten)
        bm.setDeviceName("Den"); assertEquals("Den", box.name); assertEquals("Den", bm.deviceName)
    }

    @Test fun afterDisconnectWritesStopAndTheBoxCanBeConnectedAgain() {
        val box = CtBox(id = "BOX-disc").install(app)
        val bm = connectedTo(box)
        bm.disconnect()
        assertFalse(bm.isConnected)
        bm.setSwitch(2, true)
        // Idling a full second gives any queued write time to reach the box before the check.
        idleFor(1_000)
        assertNull(box.switchValue(2))
        connectedTo(box)
        bm.setSwitch(0, true); assertTrue(box.isOn(0))
    }

    @Test fun aRefusedWriteOrALinkDropInAWriteDoesNotHoldLaterWrites() {
        val box = CtBox(id = "BOX-busy").install(app)
        val bm = connectedTo(box)
        val g = shadowOf(adapter.getRemoteDevice(box.address)).bluetoothGatts.last()
        shadowOf(g).setWriteCharacteristicResult(201)  // stack busy: refused, no callback
        bm.setSwitch(0, true)
        shadowOf(g).setWriteCharacteristicResult(0)
        // The refused write must not leave the queue waiting for a callback that never comes.
        bm.setSwitch(1, true); assertTrue(box.isOn(1))
        val cb = shadowOf(g).gattCallback
        // A callback that ignores everything keeps the next write from ever completing.
        shadowOf(g).setGattCallback(object : BluetoothGattCallback() {})
        bm.setSwitch(2, true)  // in flight when the link drops
        // Delivers the link drop through the manager's own callback, captured before the swap,
        // while that write is still in flight.
        cb.onConnectionStateChange(g, 8, BluetoothProfile.STATE_DISCONNECTED)
        connectedTo(box)
        bm.setSwitch(3, true); assertTrue(box.isOn(3))
    }
}
