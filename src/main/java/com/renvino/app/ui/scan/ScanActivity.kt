/*
 * Lets the user scan for nearby BLE devices, shows each result as a row with a Bind button, and
 * binds a chosen device by connecting over BLE and then registering the reported device ID with
 * the backend. Tapping scan clears the list, and devices are appended on the UI thread as the scan
 * reports them. Binding chains connect and then registerDevice, passing along a callback that
 * re-enables the button on failure. One Job is the parent of every registration coroutine, and
 * onDestroy cancels it and disconnects BLE.
 */
package com.renvino.app.ui.scan

import android.bluetooth.BluetoothDevice
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renvino.app.R
import com.renvino.app.data.api.RetrofitClient
import com.renvino.app.data.ble.BleManager
import com.renvino.app.data.model.DeviceRegisterRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScanActivity : AppCompatActivity() {

    private lateinit var bleManager: BleManager
    private lateinit var deviceList: LinearLayout
    private var connectedDeviceId: String? = null
    /**
     * Parent of every registration coroutine, so the single cancel in onDestroy stops them all
     * together.
     */
    private val job = Job()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        bleManager = BleManager.get(this)
        deviceList = findViewById(R.id.deviceList)

        findViewById<Button>(R.id.scanBtn).setOnClickListener {
            // Rows from an earlier scan are dropped first, and the status label is re-added so it
            // sits above any devices found later.
            deviceList.removeAllViews()
            val scanning = TextView(this).apply {
                text = "Scanning for RenviNo devices..."
                setTextColor(0xFF8888AA.toInt())
                setPadding(0, 16, 0, 16)
            }
            deviceList.addView(scanning)

            // Both callbacks go through runOnUiThread before touching views, because Android views
            // may only be changed on the main thread.
            bleManager.scanDevices(
                onFound = { info ->
                    runOnUiThread { addDeviceRow(info.name, info.device) }
                },
                onFinished = { runOnUiThread { scanning.text = "Scan complete" } }
            )
        }
    }

    private fun addDeviceRow(name: String, device: BluetoothDevice) {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(16, 12, 16, 12)
        }
        val nameText = TextView(this).apply {
            text = name
            setTextColor(0xFFE4E4E7.toInt())
            textSize = 14f
            // Width 0 with weight 1 makes the name fill whatever space the button leaves, which
            // pushes the button to the right end of the row.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        }
        row.addView(nameText)

        val pairBtn = Button(this).apply {
            text = "Bind"
            textSize = 12f
            setOnClickListener {
                isEnabled = false
                // onDone runs after a failed connect or a failed registration; after a successful
                // bind the button stays disabled.
                connectAndBind(device) { isEnabled = true }
            }
        }
        row.addView(pairBtn)
        deviceList.addView(row)
    }

    private fun connectAndBind(device: BluetoothDevice, onDone: () -> Unit) {
        // This Toast object is kept so that a successful connect can update its text rather than
        // showing a second toast.
        val toast = Toast.makeText(this, "Connecting...", Toast.LENGTH_SHORT).apply { show() }

        bleManager.connect(
            device,
            onConnected = { deviceId, _ ->
                runOnUiThread {
                    toast.setText("Device ID: $deviceId. Registering...")
                    toast.show()
                    // Registration starts only after a successful connect; on a connect error it
                    // is skipped and onDone runs at once.
                    registerDevice(deviceId, onDone)
                }
            },
            onError = { msg ->
                runOnUiThread {
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
                    onDone()
                }
            }
        )
    }

    private fun registerDevice(deviceId: String, onFailed: () -> Unit) {
        // The network call runs on IO, and each result switches back to Main before showing a
        // Toast. It is cancelled when the activity is destroyed.
        CoroutineScope(Dispatchers.IO + job).launch {
            try {
                val api = RetrofitClient.create(this@ScanActivity)
                val response = api.registerDevice(DeviceRegisterRequest(deviceId))
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        // If a successful response has no body, this throws, and the catch below
                        // then shows the error and calls onFailed. A null isPrimary shows as false
                        // and a null inviteQuota as 0.
                        val body = response.body()!!
                        Toast.makeText(
                            this@ScanActivity,
                            "Bound! Primary user: ${body.isPrimary == true}. You have ${body.inviteQuota ?: 0} invites.",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // The server's error body is shown as it is, and "Failed" is shown when
                        // there is none.
                        val err = response.errorBody()?.string() ?: "Failed"
                        Toast.makeText(this@ScanActivity, err, Toast.LENGTH_LONG).show()
                        onFailed()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@ScanActivity, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                    onFailed()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the Job stops pending registrations, so their Main-thread blocks don't run
        // against the destroyed activity.
        job.cancel()
        bleManager.disconnect()
    }
}
