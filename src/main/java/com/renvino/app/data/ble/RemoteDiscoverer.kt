/*
 * Finds one Bluetooth remote by its address, connects to it over GATT, and reports progress as
 * text through the caller's onLog and onError callbacks. discover first tries a direct connection.
 * Its error path, or a missing adapter, leads to classic discovery through a broadcast receiver,
 * and then to a low-latency BLE scan with a 30-second timeout. Every path ends in doConnect, whose
 * callback discovers services, queues notification subscriptions and reads in gattOps, then starts
 * a 300 ms read loop on a saved characteristic. The fields foundDevice, bluetoothGatt and
 * polledChar are shared across these stages, and a non-null foundDevice is what stops both the BLE
 * fallback and the timeout.
 */
package com.renvino.app.data.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.UUID

/**
 * BLE discoverer for the RENVINO Bluetooth remote.
 *
 * Phase 1:  Direct GATT connection by MAC, otherwise classic BT discovery
 * Phase 2:  BLE scan on the given MAC
 * Phase 3:  Discover ALL GATT services + subscribe notifications
 *
 * Usage:
 *   hold the remote's Bluetooth button down → watch the log
 */
class RemoteDiscoverer(private val ctx: Context) {

    companion object {
        private const val TAG = "RemoteDisc"
        /** MAC address of the Cyber Touch BT remote */
        const val REMOTE_MAC = "00:00:5E:00:53:01"
    }

    /**
     * Looked up on first use and null when the device has no Bluetooth adapter; every use goes
     * through ?. so a missing adapter leads to the scan path's error instead of a throw.
     */
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bm.adapter
    }
    /**
     * Replaced on each doConnect after the previous client is closed; disconnect sets it to null,
     * which also ends the polling loop.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Kept so that disconnect and the timeout can stop the same callback that startBleScan
     * started.
     */
    private var activeScanCallback: ScanCallback? = null
    /**
     * Reset by discover and set when either scan matches the address; the discovery-finished
     * handler and the scan timeout check it to decide whether to go on.
     */
    private var foundDevice: BluetoothDevice? = null
    /**
     * The last readable characteristic, other than the HID Report, seen during service discovery;
     * startHidPolling reads it repeatedly.
     */
    private var polledChar: BluetoothGattCharacteristic? = null
    /**
     * Prevents a second polling loop; it is cleared when the loop ends or cannot start.
     */
    private var pollRunning = false
    /** GATT runs one operation at a time: each queued one starts from the previous one's callback. */
    private val gattOps = ArrayDeque<() -> Boolean>()

    /** Starts the next queued operation, skipping any the stack refuses (those get no callback). */
    private fun nextGattOp() { while (gattOps.removeFirstOrNull()?.invoke() == false) {} }

    /**
     * The only entry point:
     *   1. Direct GATT connection by MAC, otherwise classic BT discovery → BLE scan
     *   2. GATT connect
     *   3. Discover services + subscribe to notifications
     */
    fun discover(
        mac: String,
        onLog: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        // Cleared so a device found in an earlier run does not suppress the fallback scan or the
        // timeout error.
        foundDevice = null

        // Direct GATT connection by MAC
        val directDevice = bluetoothAdapter?.getRemoteDevice(mac)
        // For a well-formed address, getRemoteDevice returns a device object without contacting
        // it, so this branch runs whenever an adapter exists.
        if (directDevice != null) {
            onLog("Trying direct GATT connection to $mac...")
            Log.d(TAG, "Direct connect attempt")
            // A failed direct connection falls back to classic discovery, then BLE scan
            doConnect(directDevice, onLog) { onLog(it); scanForDevice(mac, onLog, onError) }
        } else {
            // No device from adapter — classic discovery, then BLE scan
            scanForDevice(mac, onLog, onError)
        }
    }

    // ── SCAN PHASE ──────────────────────────────────────────────────

    private fun scanForDevice(mac: String, onLog: (String) -> Unit, onError: (String) -> Unit) {
        // Try classic BT discovery first
        onLog("Starting Bluetooth discovery...")
        // Both actions are needed: one delivers each device found, the other signals the end of a
        // discovery run without a match.
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }

        // The receiver unregisters itself on either outcome, so it acts on at most one match or
        // one finish.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    BluetoothDevice.ACTION_FOUND -> {
                        val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        device?.let {
                            Log.d(TAG, "Classic found: ${it.name} (${it.address})")
                            // The comparison ignores case, so mac may be passed in lower or upper
                            // case.
                            if (it.address.equals(mac, ignoreCase = true)) {
                                foundDevice = it
                                // Unregistering before cancelDiscovery keeps the resulting
                                // finished broadcast from reaching this receiver and starting a
                                // BLE scan.
                                ctx.unregisterReceiver(this)
                                bluetoothAdapter?.cancelDiscovery()
                                onLog("Bluetooth remote found via classic BT! Connecting...")
                                doConnect(it, onLog, onError)
                            }
                        }
                    }
                    // Reached when discovery ends; foundDevice is checked again before moving to
                    // the BLE scan.
                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                        ctx.unregisterReceiver(this)
                        if (foundDevice == null) {
                            onLog("Classic scan done, starting BLE scan...")
                            startBleScan(mac, onLog, onError)
                        }
                    }
                }
            }
        }
        ctx.registerReceiver(receiver, filter)
        // Without discovery no broadcast arrives: go straight to the BLE scan
        if (bluetoothAdapter?.startDiscovery() != true) {
            // Undoes the registration, since no broadcast will arrive for a discovery that never
            // started.
            ctx.unregisterReceiver(receiver)
            startBleScan(mac, onLog, onError)
        }
    }

    /**
     * Scans with no filter and matches the address in the callback, so every nearby advertiser is
     * seen and the named ones are logged.
     */
    private fun startBleScan(mac: String, onLog: (String) -> Unit, onError: (String) -> Unit) {
        val scanner = bluetoothAdapter?.bluetoothLeScanner
        if (scanner == null) {
            onError("BLE scanner unavailable")
            return
        }

        // Low-latency mode scans at the highest duty cycle, trading power for faster detection.
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()

        activeScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Devices with no advertised name become an empty string and are not logged.
                val name = result.device.name ?: ""
                val addr = result.device.address
                if (addr.equals(mac, ignoreCase = true)) {
                    foundDevice = result.device
                    // The scan is stopped before connecting so later results for the same device
                    // cannot start a second connection.
                    scanner.stopScan(this)
                    onLog("Bluetooth remote found! RSSI=${result.rssi}, connecting...")
                    Log.d(TAG, "Bluetooth remote found, RSSI=${result.rssi}")
                    doConnect(result.device, onLog, onError)
                } else if (name.isNotEmpty()) {
                    Log.d(TAG, "Scan: $name ($addr)")
                }
            }

            // errorCode is one of ScanCallback's SCAN_FAILED_ constants and is passed through as a
            // number.
            override fun onScanFailed(errorCode: Int) {
                onError("Scan failed: $errorCode")
            }
        }

        // A null filter list means the stack applies no filtering.
        scanner.startScan(null, settings, activeScanCallback!!)

        // Timeout after 30s
        Handler(Looper.getMainLooper()).postDelayed({
            // After 30000 ms, only a run that found nothing stops the scan and reports; a device
            // found by either scan skips this.
            if (foundDevice == null) {
                activeScanCallback?.let { scanner.stopScan(it) }
                onError("Bluetooth remote not found. Press & hold the remote button!")
            }
        }, 30000)
    }

    // ── CONNECTION PHASE ────────────────────────────────────────────

    private fun doConnect(device: BluetoothDevice, onLog: (String) -> Unit, onError: (String) -> Unit) {
        // Ensure not already bonded (prevents HID takeover)
        try {
            // removeBond is not a public method, so it is looked up by reflection; any exception,
            // including the method being absent, is caught and logged as no bond to remove.
            val removeBond = device.javaClass.getMethod("removeBond")
            removeBond.invoke(device)
            Log.d(TAG, "Removed system bond to prevent HID takeover")
            Thread.sleep(500)
        } catch (e: Exception) {
            Log.d(TAG, "No bond to remove")
        }
        try {
            // Also called by reflection; any failure here is ignored without logging.
            val cancelBond = device.javaClass.getMethod("cancelBondProcess")
            cancelBond.invoke(device)
        } catch (e: Exception) {}

        // Closing the previous client first means this object holds at most one GATT connection.
        bluetoothGatt?.close()
        // autoConnect=false asks for a direct connection attempt instead of waiting in the
        // background for the device to appear.
        bluetoothGatt = device.connectGatt(ctx, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                Log.d(TAG, "conn state=$newState status=$status")
                when {
                    // A disconnect with GATT_SUCCESS is treated as normal and only logged.
                    newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS -> {
                        onLog("GATT connected, discovering services...")
                        // Services are discovered only after a successful connect, and the result
                        // arrives in onServicesDiscovered.
                        gatt.discoverServices()
                    }
                    newState == BluetoothProfile.STATE_DISCONNECTED -> {
                        onLog("Bluetooth remote disconnected (status=$status)")
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            // For the direct attempt, onError is the fallback lambda from
                            // discover, so a failed connect starts the classic-then-BLE scan.
                            onError("Connection failed (status=$status). Try again while holding remote button.")
                        }
                    }
                }
            }

            // Walks every service and characteristic once. It builds a text summary, queues one
            // descriptor write for each notifiable characteristic that has the descriptor and one
            // read for each readable characteristic, then starts the queue and polling.
            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    onError("Service discovery failed")
                    return
                }
                val svcList = StringBuilder("── Services discovered ──\n")
                for (svc in gatt.services) {
                    svcList.append("Svc: ${svc.uuid}\n")
                    Log.d(TAG, "Service: ${svc.uuid}")
                    for (ch in svc.characteristics) {
                        val props = ch.properties
                        // Example: properties with READ and NOTIFY set give propStr "RN"; with
                        // none of the four set, propStr is empty.
                        val propStr = listOf(
                            if (props and BluetoothGattCharacteristic.PROPERTY_READ != 0) "R" else "",
                            if (props and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) "W" else "",
                            if (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) "N" else "",
                            if (props and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) "I" else ""
                        ).filter { it.isNotEmpty() }.joinToString("")
                        svcList.append("  Ch: ${ch.uuid} [$propStr]\n")
                        Log.d(TAG, "  Char: ${ch.uuid} props=[$propStr]")
                        
                        // Subscribe to NOTIFY if supported
                        if (props and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                            // This enables local delivery to onCharacteristicChanged; the
                            // descriptor write queued below is what asks the remote to send
                            // notifications.
                            gatt.setCharacteristicNotification(ch, true)
                            // Only characteristics that have this descriptor are subscribed; the
                            // others are listed but not marked as subscribed.
                            val descriptor = ch.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
                            if (descriptor != null) {
                                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                // Queued rather than written at once because the stack refuses a
                                // second operation before the first completes; each callback runs
                                // the next one in order.
                                gattOps.addLast { gatt.writeDescriptor(descriptor) }
                                svcList.append("    → subscribed NOTIFY\n")
                            }
                        }
                        // Save readable characteristics other than HID Report (0x2A4D) for polling
                        val isHidReport = ch.uuid.toString().startsWith("00002a4d") // HID Report
                        // The loop overwrites the field, so the last match across all services
                        // wins; if nothing matches, polledChar keeps its previous value.
                        if (!isHidReport && props and BluetoothGattCharacteristic.PROPERTY_READ != 0) {
                            polledChar = ch
                            Log.d(TAG, "    Saved for polling: ${ch.uuid}")
                        }
                        
                        // READ if supported
                        if (props and BluetoothGattCharacteristic.PROPERTY_READ != 0) {
                            // Reads go in after the descriptor writes queued so far, so a
                            // characteristic's subscription write comes before its read.
                            gattOps.addLast { gatt.readCharacteristic(ch) }
                        }
                    }
                }
                // Starts the first queued operation; the rest follow from onDescriptorWrite and
                // onCharacteristicRead. An empty queue does nothing.
                nextGattOp()
                onLog(svcList.toString().trimEnd())
                onLog("READY. Polling HID Report...")
                
                // Start polling the saved characteristic
                startHidPolling()
            }

            override fun onCharacteristicChanged(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic) {
                // Bytes are joined as two-digit upper-case hex separated by spaces; for example,
                // bytes 1 and -1 give "01 FF".
                val hex = ch.value.joinToString(" ") { "%02X".format(it) }
                val msg = "BTN: ${ch.uuid} → $hex"
                Log.d(TAG, msg)
                onLog(msg)
            }

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                // Only advances the queue; the status is not checked, so a failed write still lets
                // the next operation run.
                nextGattOp()
            }

            // Poll reads also arrive here, so each successful 300 ms poll produces a log line.
            override fun onCharacteristicRead(gatt: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    val hex = ch.value.joinToString(" ") { "%02X".format(it) }
                    // HID Report (2A4D) gets a short label, others show their UUID
                    val msg = if (ch.uuid.toString().startsWith("00002a4d")) {
                        "HID: $hex"
                    } else {
                        "READ: ${ch.uuid} → $hex"
                    }
                    Log.d(TAG, msg)
                    onLog(msg)
                }
                // Also called on failure, so one failed read does not stall the queue.
                nextGattOp()
            }
        })
    }
    
    // ── HID POLLING ───────────────────────────────────────────────────
    private fun startHidPolling() {
        // Set before the null checks, and each early return below resets it, so a failed start
        // does not block a later one.
        if (pollRunning) return
        pollRunning = true
        val handler = Handler(Looper.getMainLooper())
        // These checks only decide whether to start; each tick rereads the fields.
        val gatt = bluetoothGatt ?: run { pollRunning = false; return }
        val ch = polledChar ?: run { pollRunning = false; return }
        
        // Poll READ every 300ms until the connection or characteristic is gone
        handler.postDelayed(object : Runnable {
            override fun run() {
                // The loop ends only when bluetoothGatt or polledChar becomes null, as
                // disconnect() does, and resets pollRunning so a later discovery can start polling
                // again.
                val g = bluetoothGatt ?: run { pollRunning = false; return }
                val c = polledChar ?: run { pollRunning = false; return }
                // Exceptions from the read are swallowed so the loop keeps rescheduling itself.
                try { g.readCharacteristic(c) } catch (e: Exception) {}
                handler.postDelayed(this, 300)
            }
        }, 300)
    }
    
    /**
     * Stops any scan, drops and closes the GATT connection, and clears bluetoothGatt, which makes
     * the polling loop stop at its next tick.
     */
    fun disconnect() {
        activeScanCallback?.let { bluetoothAdapter?.bluetoothLeScanner?.stopScan(it) }
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        bluetoothGatt = null
    }
}
