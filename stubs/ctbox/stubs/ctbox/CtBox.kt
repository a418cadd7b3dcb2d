// Stand-in for the CT-Box, the BLE box of six switches that the app drives: built on Robolectric's
// Bluetooth shadows, for the tests and the start run. It advertises as "CT-Box" with the box's
// service, answers the device ID and name reads, and keeps what the app writes to the six switch
// characteristics, stop-all and the name.
package stubs.ctbox

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.renvino.app.data.ble.BleManager
import com.renvino.app.util.Constants
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.robolectric.Shadows.shadowOf

class CtBox(val address: String = "24:0A:C4:12:34:56", val id: String = "CTBOX-0001", name: String = "CT-Box") {
    private val service = BluetoothGattService(UUID.fromString(Constants.BLE_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)

    private fun characteristic(uuid: String, props: Int, value: String? = null) =
        BluetoothGattCharacteristic(UUID.fromString(uuid), props, 0).also {
            it.value = value?.toByteArray()
            service.addCharacteristic(it)
        }

    private val nameChar = characteristic(Constants.CHAR_DEVICE_NAME_UUID, PROPERTY_READ or PROPERTY_WRITE, name)
    private val switchChars = Constants.SWITCH_UUIDS.map { characteristic(it, PROPERTY_WRITE) }
    private val stopAllChar = characteristic(Constants.CHAR_STOP_ALL_UUID, PROPERTY_WRITE)

    init { characteristic(Constants.CHAR_DEVICE_ID_UUID, PROPERTY_READ, id) }

    /** When false the box is out of reach: connection attempts end in a failed connection state. */
    var reachable = true

    /** The last byte written to switch [slot] (0x01 on, 0x00 off; a motor duty on slots 0-2), or null. */
    fun switchValue(slot: Int): Int? = switchChars[slot].value?.firstOrNull()?.toInt()?.and(0xFF)
    fun isOn(slot: Int) = switchValue(slot) == 1
    val name: String get() = String(nameChar.value)
    val stopAllWritten: Boolean get() = stopAllChar.value?.firstOrNull() == 1.toByte()

    /** Switches Bluetooth on, makes the box advertise and answer connections; the app's shared BleManager starts afresh. */
    fun install(ctx: Context): CtBox {
        BleManager::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
        val adapter: BluetoothAdapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(service)
            Handler(Looper.getMainLooper()).post {
                if (reachable) shadowOf(gatt).notifyConnection(address)
                else shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
            }
        }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, advertisement(), -50, 0))
        return this
    }

    /** Advertising data: flags, the service UUID (128-bit, little-endian) and the complete local name. */
    private fun advertisement(): ScanRecord {
        val uuid = UUID.fromString(Constants.BLE_SERVICE_UUID)
        val nameBytes = name.toByteArray()
        val buf = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.size).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(2).put(0x01).put(0x06)
        buf.put(17).put(0x07).putLong(uuid.leastSignificantBits).putLong(uuid.mostSignificantBits)
        buf.put((nameBytes.size + 1).toByte()).put(0x09).put(nameBytes)
        return ScanRecord.parseFromBytes(buf.array())
    }
}
