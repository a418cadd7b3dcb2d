package com.renvino.app.data.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.renvino.app.util.Constants
import java.util.UUID

class BleManager private constructor(private val ctx: Context) {

    private val bluetoothAdapter by lazy {
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    /**
     * The default name stays until a connection succeeds or setDeviceName is called.
     */
    private var _deviceName = "CT-Box"
    val deviceName: String
        get() = _deviceName

    private var bluetoothGatt: BluetoothGatt? = null

    // Separate field tracking the device ID characteristic — not a switch/toy char
    private var deviceIdChar: BluetoothGattCharacteristic? = null
    private var deviceNameChar: BluetoothGattCharacteristic? = null
    private val switchChars = mutableListOf<BluetoothGattCharacteristic>()
    private var toyAChar: BluetoothGattCharacteristic? = null
    private var toyBChar: BluetoothGattCharacteristic? = null

    @Volatile var isConnected = false
        private set
    @Volatile var isConnecting = false
        private set
    private var retryAttempts = 0

    // Incremented on each connect() and disconnect(); any connectInternal callback whose
    // generation doesn't match belongs to an older attempt and is ignored.
    @Volatile private var attemptGeneration = 0
    private var stopAllChar: BluetoothGattCharacteristic? = null

    private val writeQueue = ArrayDeque<Pair<BluetoothGattCharacteristic, ByteArray>>()
    private var writePending = false

    companion object {
        @Volatile private var shared: BleManager? = null

        /** Set while a scan/connect flow is in progress. */
        @Volatile var scanFlowActive = false

        fun get(ctx: Context): BleManager {
            return shared ?: synchronized(this) {
                // Holds the application context, so the shared instance never keeps an Activity
                // alive. The second null check inside the lock stops two threads from both
                // creating one.
                shared ?: BleManager(ctx.applicationContext).also { shared = it }
            }
        }
    }

    /**
     * A scan hit counts as the CT-Box when it shows the default BLE name, OR advertises the
     * box's service UUID.
     */
    private fun isCtBox(result: ScanResult): Boolean {
        // Reading the name can throw without Bluetooth permission; that is treated as no name, so
        // the service-UUID check still decides.
        val name = try { result.device.name } catch (_: SecurityException) { null }
        if (name == "CT-Box") return true
        return result.scanRecord?.serviceUuids?.any { it.uuid == UUID.fromString(Constants.BLE_SERVICE_UUID) } == true
    }

    /** Best-effort display name for a CT-Box scan hit. */
    private fun ctBoxName(result: ScanResult): String =
        (try { result.device.name } catch (_: SecurityException) { null }) ?: "CT-Box"

    /** One-shot BLE scan — calls onFound for each CT-Box, onFinished after 15 s. */
    fun scanDevices(
        onFound: (BleDeviceInfo) -> Unit,
        onFinished: () -> Unit,
        onError: (String) -> Unit = {}
    ) {
        val sc = try { bluetoothAdapter?.bluetoothLeScanner } catch (_: SecurityException) { null }
        if (sc == null) {
            onError("Bluetooth is off or scan permission is missing")
            onFinished()
            return
        }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // Track what we've already reported so onScanResult's repeats don't duplicate entries.
        val seen = mutableSetOf<String>()
        var failed = false
        val cb = object : ScanCallback() {
            @SuppressLint("MissingPermission")
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val dev = result.device; if (!isCtBox(result)) return
                // Dedupes by address; set.add returns false for an address already reported.
                if (!seen.add(dev.address)) return
                val name = ctBoxName(result)
                Log.i("BleManager", "scan result ${dev.address} rssi=${result.rssi}")
                onFound(BleDeviceInfo(name, name, dev.address, dev, result.rssi))
            }
            override fun onScanFailed(errorCode: Int) { failed = true; onError("Scan failed (code=$errorCode)"); onFinished() }
        }
        try { sc.startScan(null, settings, cb) } catch (e: Exception) {
            onError("Cannot start scan: ${e.message}")
            onFinished()
            return
        }
        // Auto-stop after the full window; the callback is captured locally.
        Handler(Looper.getMainLooper()).postDelayed({
            // onFinished runs after the 15 s window even if stopScan throws, unless the scan failed
            // and onScanFailed already called it.
            try { sc.stopScan(cb) } catch (_: Exception) {}
            if (!failed) onFinished()
        }, 15_000)
    }

    /**
     * One-shot "is the CT-Box advertising?" check.
     *
     * [expectedMac] (optional, the known CT-Box address) restricts the hit to a device whose
     * address shares its first five bytes. Without it, any CT-Box hit counts. If nothing
     * matching shows up within [timeoutMs], the callback gets null.
     *
     * Uses SCAN_MODE_LOW_LATENCY, the highest duty-cycle plain scan.
     */
    @SuppressLint("MissingPermission")
    fun findCtBox(timeoutMs: Long, expectedMac: String? = null, onFound: (BleDeviceInfo?) -> Unit) {
        /** Compare two MAC addresses by their first 5 bytes (upper/lowercase-insensitive). */
        fun samePrefix(a: String, b: String): Boolean {
            // Compares only the first five octets, so "AA:BB:CC:DD:EE:01" and "aa:bb:cc:dd:ee:02"
            // match. Anything that does not split into six parts never matches.
            val pa = a.uppercase().split(":")
            val pb = b.uppercase().split(":")
            if (pa.size != 6 || pb.size != 6) return false
            return (0..4).all { pa[it] == pb[it] }
        }

        // With no scanner (Bluetooth off), the callback gets null immediately.
        val sc = bluetoothAdapter?.bluetoothLeScanner ?: run { onFound(null); return }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        val handler = Handler(Looper.getMainLooper())
        // done makes onFound run exactly once: on the first match, on scan failure, or at the
        // timeout.
        var done = false
        var fallback: BleDeviceInfo? = null
        val cb = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val dev = result.device
                if (done || !isCtBox(result)) return
                val info = BleDeviceInfo(ctBoxName(result), ctBoxName(result), dev.address, dev, result.rssi)
                // With no expectedMac, every CT-Box hit counts as a match.
                val match = expectedMac?.let { samePrefix(dev.address, it) } ?: true
                Log.i("BleManager", "scan hit ${dev.address} rssi=${result.rssi} match=$match")
                if (match) {
                    // done is set before stopScan so results already queued are dropped. The
                    // rescan fields are cleared so disconnect() doesn't stop a scan that has
                    // finished.
                    done = true; rescanCallback = null; rescanScanner = null; sc.stopScan(this)
                    onFound(info)
                } else if (fallback == null) {
                    fallback = info
                }
            }
            override fun onScanFailed(errorCode: Int) {
                if (!done) { done = true; onFound(null) }
            }
        }
        // Stored so disconnect() can stop this scan early.
        rescanScanner = sc; rescanCallback = cb
        sc.startScan(null, settings, cb)
        handler.postDelayed({
            if (!done) {
                done = true
                sc.stopScan(cb)
                onFound(null)
            }
            // The fields are cleared only if they still hold this callback, since a later
            // findCtBox may have replaced them.
            if (rescanCallback === cb) { rescanCallback = null; rescanScanner = null }
        }, timeoutMs)
    }

    private var rescanCallback: ScanCallback? = null
    private var rescanScanner: BluetoothLeScanner? = null

    /**
     * Connect to the given device and check that it exposes the CT-Box service.
     * @param onConnected fires with (deviceId, name) — the device ID read from the box (or its
     *   address when the box has no ID characteristic) and its name.
     * @param onDisconnected fires when an ESTABLISHED connection later drops, not on a failed
     *   attempt.
     * @param onAddressResolved fires when the scanned device turned out to be a different
     *   MAC than the one passed in.
     * @param allowAddressFallback if true (the default), a failed connect rescans for a CT-Box
     *   and retries against the device found; if false, the failure is reported directly.
     */
    fun connect(
        device: BluetoothDevice,
        onConnected: (deviceId: String, name: String) -> Unit,
        onError: (String) -> Unit,
        onDisconnected: (() -> Unit)? = null,
        allowAddressFallback: Boolean = true,
        onAddressResolved: ((String) -> Unit)? = null,
    ) {
        // Only one connection or attempt at a time; a second call is reported and leaves the
        // current one untouched.
        if (isConnected || isConnecting) {
            Log.w("BleManager", "connect ignored: connected=$isConnected connecting=$isConnecting")
            onError(if (isConnected) "Already connected to a CT-Box" else "Connection already in progress")
            return
        }
        isConnecting = true
        retryAttempts = 0
        // Bumping the generation makes callbacks from any earlier attempt ignore themselves.
        val gen = ++attemptGeneration
        connectInternal(gen, device, onConnected, onError, onDisconnected, allowAddressFallback, onAddressResolved, false)
    }

    @SuppressLint("MissingPermission")
    private fun connectInternal(
        gen: Int,
        device: BluetoothDevice,
        onConnected: (String, String) -> Unit,
        onError: (String) -> Unit,
        onDisconnected: (() -> Unit)? = null,
        allowAddressFallback: Boolean = true,
        onAddressResolved: ((String) -> Unit)? = null,
        autoConnect: Boolean = false
    ) {
        // Ignore attempts superseded by disconnect() or a newer connect().
        if (gen != attemptGeneration) return

        val handler = Handler(Looper.getMainLooper())
        var timeoutRunnable: Runnable? = null
        // completed ensures this attempt reports at most one outcome among fail, succeed, retry
        // and disconnect.
        var completed = false
        var readDeviceId: String? = null

        fun cancelTimeout() {
            timeoutRunnable?.let { handler.removeCallbacks(it) }
            timeoutRunnable = null
        }

        fun fail(msg: String) {
            if (completed) return
            completed = true
            cancelTimeout()
            isConnected = false
            isConnecting = false
            try { bluetoothGatt?.close() } catch (_: Exception) {}
            bluetoothGatt = null
            Log.w("BleManager", "connect failed: $msg")
            // A superseded attempt still cleans up but stays silent.
            if (gen == attemptGeneration) onError(msg)
        }

        fun succeed(id: String, name: String) {
            if (completed) return
            completed = true
            cancelTimeout()
            isConnected = true
            isConnecting = false
            _deviceName = name
            Log.i("BleManager", "connected id=$id name=$name")
            if (gen == attemptGeneration) onConnected(id, name)
        }

        /**
         * Retry flow shared by onConnectionStateChange failures and timeouts: rescans for the
         * box and reconnects, using autoConnect from the second retry on.
         */
        fun retryWithScannedDevice(msg: String) {
            // Setting completed here stops this attempt's later callbacks and timeout from
            // reporting again. isConnecting stays true while the rescan runs, so a new connect()
            // is still refused.
            if (completed || gen != attemptGeneration) return
            completed = true
            cancelTimeout()
            isConnected = false
            try { bluetoothGatt?.close() } catch (_: Exception) {}
            bluetoothGatt = null

            if (!allowAddressFallback) {
                isConnecting = false
                Log.w("BleManager", "connect failed: $msg")
                onError(msg)
                return
            }

            // retryAttempts is reset only in connect(), so it counts failures across the whole
            // chain of retries. The first failure makes it 1 (direct retry); the second makes it 2
            // (autoConnect, with a 30 s timeout).
            retryAttempts++
            val retryWithAutoConnect = retryAttempts >= 2  // 1st retry: direct (false), 2nd+: auto (true)
            Log.i("BleManager", "$msg \u2014 rescanning for CT-Box (retry=$retryAttempts autoConnect=$retryWithAutoConnect)")

            // The rescan is limited to 4 s and to addresses sharing the saved address's first five
            // bytes.
            findCtBox(timeoutMs = 4000, expectedMac = device.address) { found ->
                if (gen != attemptGeneration) return@findCtBox
                if (found != null) {
                    val foundAddr = found.device.address
                    // Reported when only the last octet differs from the saved address.
                    if (foundAddr != device.address) {
                        Log.i("BleManager", "MAC mismatch: saved=${device.address} actual=$foundAddr")
                        onAddressResolved?.invoke(foundAddr)
                    }
                    // The retry passes allowAddressFallback = !retryWithAutoConnect, so retries
                    // are bounded. With the default fallback: the first failure gives a direct
                    // retry that may retry again, and the second failure gives an autoConnect
                    // retry that reports its own failure directly. That makes at most three
                    // connectGatt calls per connect().
                    connectInternal(gen, found.device, onConnected, onError,
                        onDisconnected, !retryWithAutoConnect, onAddressResolved,
                        retryWithAutoConnect)
                } else {
                    // No matching box within the rescan window ends the flow with the original
                    // message.
                    isConnecting = false
                    Log.w("BleManager", "connect failed: $msg (no matching CT-Box found)")
                    onError(msg)
                }
            }
        }

        fun armTimeout(ms: Long, msg: String) {
            cancelTimeout()
            timeoutRunnable = Runnable {
                // Re-checked when the timer fires, since the attempt may have finished or been
                // superseded meanwhile.
                if (!completed && !isConnected && gen == attemptGeneration) {
                    retryWithScannedDevice(msg)
                }
            }
            handler.postDelayed(timeoutRunnable!!, ms)
        }

        // Connect timeout: longer for autoConnect attempts.
        armTimeout(if (autoConnect) 30_000L else 10_000L, "Connection timeout")

        Log.i("BleManager", "connectGatt addr=${device.address} type=${device.type} gen=$gen auto=$autoConnect")
        val gatt = try {
            @SuppressLint("MissingPermission")
            val opened = device.connectGatt(
                ctx,
                autoConnect,
                object : BluetoothGattCallback() {
                    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                        Log.i("BleManager", "onConnectionStateChange addr=${device.address} status=$status newState=$newState gen=$gen cur=$attemptGeneration")
                        // A callback from a superseded attempt closes its own gatt handle. That
                        // handle may no longer be bluetoothGatt, and skipping the close would
                        // leave that client registered.
                        if (gen != attemptGeneration) {
                            try { gatt.close() } catch (_: Exception) {}
                            return
                        }
                        when (newState) {
                            BluetoothProfile.STATE_CONNECTED -> {
                                // This attempt already timed out or failed and moved on, so a late
                                // STATE_CONNECTED is closed instead of being adopted.
                                if (completed) {
                                    try { gatt.close() } catch (_: Exception) {}
                                    return
                                }
                                // Replaces the connect timeout; discovery plus the ID/name reads
                                // must finish within 10 s.
                                armTimeout(10_000L, "Service discovery timeout")
                                @SuppressLint("MissingPermission")
                                fun requestPriorityAndDiscover() {
                                    // A rejected priority request is ignored; discovery goes ahead
                                    // anyway.
                                    try { gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) } catch (_: Exception) {}
                                    Log.i("BleManager", "requested CONNECTION_PRIORITY_HIGH")
                                    @SuppressLint("MissingPermission")
                                    val started = gatt.discoverServices()
                                    if (!started) fail("Cannot start service discovery")
                                }
                                requestPriorityAndDiscover()
                            }
                            BluetoothProfile.STATE_DISCONNECTED -> {
                                // isConnected only becomes true in succeed(). A drop during
                                // discovery or the ID/name reads is therefore handled as a failed
                                // attempt, not as onDisconnected.
                                val wasActuallyConnected = isConnected  // check old state before we overwrite it
                                isConnected = false
                                try { gatt.close() } catch (_: Exception) {}
                                // A newer attempt may already own bluetoothGatt, so the field is
                                // cleared only when it still points at this handle.
                                if (bluetoothGatt === gatt) bluetoothGatt = null
                                if (wasActuallyConnected) {
                                    // An established connection dropped — report it as a
                                    // disconnect, not a connection error.
                                    completed = true
                                    cancelTimeout()
                                    isConnecting = false
                                    // A write in flight on the dropped link gets no callback.
                                    synchronized(this@BleManager) { writePending = false }
                                    Log.i("BleManager", "disconnected after successful connect (status=$status)")
                                    onDisconnected?.invoke()
                                } else if (!completed) {
                                    // We never connected during this attempt, so any status
                                    // (including 0) is a failed attempt and goes through the
                                    // rescan/retry path.
                                    val msg = if (status == BluetoothGatt.GATT_SUCCESS) "Device disconnected during setup"
                                              else "Connection failed (status=$status)"
                                    retryWithScannedDevice(msg)
                                }
                            }
                        }
                    }

                    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                        if (completed || gen != attemptGeneration) return
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            fail("Service discovery failed (status=$status)")
                            return
                        }
                        val svc = gatt.getService(UUID.fromString(Constants.BLE_SERVICE_UUID))
                        if (svc == null) {
                            fail("Service not found")
                            return
                        }
                        Log.i("BleManager", "discovered ${svc.characteristics.size} chars: ${svc.characteristics.joinToString { it.uuid.toString().take(8) }}")
                        deviceIdChar = svc.getCharacteristic(UUID.fromString(Constants.CHAR_DEVICE_ID_UUID))
                        deviceNameChar = svc.getCharacteristic(UUID.fromString(Constants.CHAR_DEVICE_NAME_UUID))
                        // switchChars is rebuilt on every discovery, in SWITCH_UUIDS order, and
                        // skips UUIDs the box lacks. A switch index is its position among the
                        // found characteristics, so indices shift when one is missing.
                        switchChars.clear()
                        Constants.SWITCH_UUIDS.forEach { u -> svc.getCharacteristic(UUID.fromString(u))?.let { switchChars.add(it) } }
                        toyAChar = svc.getCharacteristic(UUID.fromString(Constants.CHAR_TOY_A_UUID))
                        toyBChar = svc.getCharacteristic(UUID.fromString(Constants.CHAR_TOY_B_UUID))
                        stopAllChar = svc.getCharacteristic(UUID.fromString(Constants.CHAR_STOP_ALL_UUID))
                        val idChar = deviceIdChar
                        if (idChar != null) {
                            if (!gatt.readCharacteristic(idChar)) {
                                fail("Cannot read device ID")
                            }
                            // Wait for onCharacteristicRead to resolve; timeout via armTimeout
                        } else {
                            // A box without an ID characteristic is identified by its address,
                            // under the default name.
                            succeed(device.address, "CT-Box")
                        }
                    }

                    override fun onCharacteristicRead(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        status: Int
                    ) {
                        if (completed || gen != attemptGeneration) return
                        when (characteristic.uuid) {
                            UUID.fromString(Constants.CHAR_DEVICE_ID_UUID) -> {
                                if (status != BluetoothGatt.GATT_SUCCESS) {
                                    fail("Cannot read device ID (status=$status)")
                                    return
                                }
                                // The value is decoded as a string from offset 0 and trimmed; an
                                // empty or whitespace-only ID fails the attempt.
                                readDeviceId = characteristic.getStringValue(0)?.trim()
                                val id = readDeviceId
                                if (id.isNullOrEmpty()) {
                                    fail("Device returned an empty ID")
                                    return
                                }
                                val nameChar = deviceNameChar
                                if (nameChar != null) {
                                    // If the name read cannot be started, the connection still
                                    // succeeds with the default name.
                                    if (!gatt.readCharacteristic(nameChar)) {
                                        succeed(id, "CT-Box")
                                    }
                                    // wait for name read; fall through to timeout if stalled
                                } else {
                                    succeed(id, "CT-Box")
                                }
                            }
                            UUID.fromString(Constants.CHAR_DEVICE_NAME_UUID) -> {
                                // The name is optional: a failed read or a blank value falls back
                                // to "CT-Box".
                                val name = if (status == BluetoothGatt.GATT_SUCCESS) {
                                    characteristic.getStringValue(0)?.takeIf { it.isNotBlank() }?.trim()
                                        ?: "CT-Box"
                                } else "CT-Box"
                                // readDeviceId is set before the name read is issued, so the
                                // address fallback only applies if that ordering changes.
                                val id = readDeviceId ?: device.address
                                succeed(id, name)
                            }
                        }
                    }

                    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
                        Log.i("BleManager", "write done ${characteristic?.uuid?.toString()?.take(8)} status=$status")
                        // The pending flag is cleared whatever the status, so a failed write is
                        // dropped and the queue moves on without retrying it.
                        synchronized(this@BleManager) { writePending = false; flushWriteQueue() }
                    }
                },
                BluetoothDevice.TRANSPORT_LE
            )
            opened
        } catch (e: Exception) {
            fail("Connect failed: ${e.message}")
            return
        }
        // connectGatt can return null instead of throwing.
        if (gatt == null) {
            fail("Cannot open GATT client")
            return
        }
        bluetoothGatt = gatt
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        // Stop any in-flight rescan started by findCtBox.
        rescanCallback?.let { cb -> try { rescanScanner?.stopScan(cb) } catch (_: Exception) {} }
        rescanCallback = null
        rescanScanner = null

        // Invalidate any in-flight connect attempt (including timeout callbacks) so a
        // late auto/retry connect can't toggle isConnected/onConnected after a newer flow.
        attemptGeneration++

        // Close GATT immediately instead of waiting for STATE_DISCONNECTED.
        try { bluetoothGatt?.disconnect() } catch (_: Exception) {}
        try { bluetoothGatt?.close() } catch (_: Exception) {}
        bluetoothGatt = null
        isConnected = false
        isConnecting = false
        // Queued writes are discarded, not carried into the next connection.
        synchronized(this) { writeQueue.clear(); writePending = false }
    }

    fun setSwitch(index: Int, state: Boolean) {
        // Indices past the switches found on the box are ignored.
        if (index >= switchChars.size) return
        val v = byteArrayOf(if (state) 0x01 else 0x00)
        synchronized(this) { writeQueue.addLast(switchChars[index] to v); flushWriteQueue() }
    }

    fun setMotorDuty(index: Int, duty: Int) {
        // Only the first three switch characteristics take a duty value. Duty is clamped to
        // 0..255, so 300 sends 0xFF and -5 sends 0x00.
        if (index < 0 || index >= minOf(3, switchChars.size)) return
        val v = byteArrayOf(duty.coerceIn(0, 255).toByte())
        synchronized(this) { writeQueue.addLast(switchChars[index] to v); flushWriteQueue() }
    }

    fun setToyMode(channel: Int, mode: Int) {
        // Channel 0 is toy A; any other channel value goes to toy B.
        val ch = if (channel == 0) toyAChar else toyBChar
        // Toy A modes are clamped to 0..9 and toy B to 0..4, so mode 7 on channel 1 sends 4.
        val maxMode = if (channel == 0) 9 else 4
        Log.i("BleManager", "setToyMode ch=$channel mode=$mode char=${ch != null} connected=$isConnected")
        if (ch == null) return
        val v = byteArrayOf(mode.coerceIn(0, maxMode).toByte())
        synchronized(this) { writeQueue.addLast(ch to v); flushWriteQueue() }
    }

    /** Writes byte 0x01 to the stop-all characteristic. */
    fun stopAllToys() {
        val ch = stopAllChar ?: return
        synchronized(this) { writeQueue.addLast(ch to byteArrayOf(0x01)); flushWriteQueue() }
    }

    fun setDeviceName(name: String) {
        val ch = deviceNameChar ?: return
        synchronized(this) { writeQueue.addLast(ch to name.toByteArray(Charsets.UTF_8)); flushWriteQueue() }
        // The local name changes as soon as the write is queued, not when it completes. With no
        // name characteristic, it is left unchanged.
        _deviceName = name
    }

    @SuppressLint("MissingPermission")
    @Synchronized
    private fun flushWriteQueue() {
        // Only one write is in flight at a time; the next one is sent from onCharacteristicWrite.
        // With no gatt open, entries stay queued until disconnect() clears them.
        if (writePending || writeQueue.isEmpty() || bluetoothGatt == null) return
        writePending = true
        val (ch, value) = writeQueue.removeFirst()
        // The payload is set on the shared characteristic object just before the write, which is
        // why writes must not overlap.
        ch.value = value
        // A write the stack refuses to start gets no callback: it is dropped like a failed one.
        if (bluetoothGatt?.writeCharacteristic(ch) != true) { writePending = false; flushWriteQueue() }
    }

}
