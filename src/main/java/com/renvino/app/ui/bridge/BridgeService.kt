/*
 * Runs a foreground service that keeps a Socket.IO connection open for one device id and relays
 * what the server sends. Server commands go to a BLE peripheral or to an in-app broadcast, and
 * WebRTC signaling goes to WebRtcManager. onStartCommand resolves the device id and MAC, shows the
 * foreground notification, then calls startBridge, which builds the socket and registers its
 * handlers. Each connect joins the device room, restarts a 25-second heartbeat on the main looper
 * and tries BLE if a MAC is known. onDestroy stops the heartbeat, drops BLE, sends device:leave
 * when an id is set and tears the socket down.
 */
package com.renvino.app.ui.bridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import com.renvino.app.MainActivity
import com.renvino.app.R
import com.renvino.app.data.ble.BleManager
import com.renvino.app.ui.call.VideoCallActivity
import com.renvino.app.ui.call.WebRtcManager
import com.renvino.app.util.Constants
import com.renvino.app.util.TokenManager
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import java.net.URI

class BridgeService : Service() {

    /**
     * Replaced on every startBridge call, so handlers must go through this field rather than
     * capture an older socket.
     */
    private var socket: Socket? = null
    /**
     * Stays null until connectBle has requested a connection, so switch commands that arrive
     * earlier are dropped by the safe call.
     */
    private var bleManager: BleManager? = null
    private var prismaDeviceId: String? = null
    private var bleMac: String? = null
    /**
     * Main-looper handler, so heartbeat emits run on the UI thread, not on the socket's event
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while a heartbeat loop is scheduled. stopHeartbeat uses it to cancel that
     * exact runnable.
     */
    private var heartbeatRunnable: Runnable? = null
    private var isRunning = false

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Intent extras win over stored values. After a sticky restart the intent is null, so both
        // values come from TokenManager.
        prismaDeviceId = intent?.getStringExtra("prismaDeviceId")
            ?: TokenManager.getPrismaDeviceId(this)
        bleMac = intent?.getStringExtra("bleMac")
            ?: TokenManager.getBleMac(this)

        // Without a device id there is nothing to join or heartbeat for, so the service stops
        // before it goes to the foreground.
        if (prismaDeviceId == null) {
            Log.e("Bridge", "No prismaDeviceId available")
            stopSelf()
            return START_NOT_STICKY
        }

        val notification = Notification.Builder(this, Constants.CHANNEL_ID)
            .setContentTitle("RenviNo Bridge")
            .setContentText("Starting bridge...")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setOngoing(true)
            .build()
        // Posted before startBridge, so each later updateNotification call replaces this
        // notification through the same NOTIFICATION_ID.
        startForeground(Constants.NOTIFICATION_ID, notification)

        val serverUrl = intent?.getStringExtra("serverUrl") ?: Constants.BASE_URL
        startBridge(serverUrl)

        // If the system kills and recreates the service, onStartCommand runs again with a null
        // intent, and serverUrl falls back to Constants.BASE_URL.
        return START_STICKY
    }

    private fun startBridge(serverUrl: String) {
        val token = TokenManager.getToken(this)
        if (token == null) {
            Log.e("Bridge", "No token, cannot connect")
            updateNotification("No login token")
            stopSelf()
            return
        }

        try {
            // The token goes in the handshake auth map. Reconnects retry every 3000 ms with an
            // effectively unlimited attempt count.
            val opts = IO.Options().apply {
                auth = mapOf("token" to token)
                reconnection = true
                reconnectionDelay = 3000
                reconnectionAttempts = Integer.MAX_VALUE
            }
            // A repeated start replaces the running socket, which is dropped with its listeners.
            socket?.apply { off(); disconnect() }
            socket = IO.socket(URI.create(serverUrl), opts)
            Log.d("Bridge", "Created socket for $serverUrl")

            // Wire up WebRTC with socket
            WebRtcManager.setEmitFn { event, data ->
                socket?.emit(event, data)
            }

            // Fires on the first connect and on every automatic reconnect. The join is repeated
            // each time, and startHeartbeat cancels the previous loop before starting a new one.
            socket?.on(Socket.EVENT_CONNECT) {
                Log.d("Bridge", "Socket connected, joining device: $prismaDeviceId")
                socket?.emit("device:join", JSONObject().apply {
                    put("deviceId", prismaDeviceId)
                })
                updateNotification("Bridge active - $prismaDeviceId")
                isRunning = true
                startHeartbeat()

                // Connect BLE if we have a MAC address
                if (!bleMac.isNullOrEmpty()) {
                    connectBle()
                } else {
                    Log.w("Bridge", "No BLE MAC, device relay only")
                }
            }

            // The expected shape is {command:{type,payload}}. For example, type "switch" with
            // payload {"index":2,"state":true} calls setSwitch(2, true). Other types fall through
            // both branches and are ignored, and a missing key throws JSONException inside this
            // listener.
            socket?.on("device:command") { args ->
                val obj = args[0] as JSONObject
                val cmd = obj.getJSONObject("command")
                val type = cmd.getString("type")
                val payload = cmd.getJSONObject("payload")
                Log.d("Bridge", "Received command: $type")

                if (type == "switch") {
                    bleManager?.setSwitch(
                        payload.getInt("index"),
                        payload.getBoolean("state")
                    )
                } else if (type == "macro") {
                    // Broadcast macro trigger
                    val intent = Intent("com.renvino.MACRO_TRIGGER").apply {
                        // Setting the package limits delivery of the broadcast to receivers inside
                        // this app.
                        setPackage(packageName)
                        putExtra("index", payload.getInt("index"))
                    }
                    sendBroadcast(intent)
                }
            }

            // ── WebRTC signaling from server ──
            socket?.on("webrtc:offer") { args ->
                val obj = args[0] as JSONObject
                val sdpObj = obj.getJSONObject("sdp")
                // Lookup order for the caller device: sdp.deviceId, then the outer deviceId, then
                // this service's own id, then an empty string.
                val fromDevice = sdpObj.optString("deviceId", obj.optString("deviceId", prismaDeviceId ?: ""))
                val fromUser = obj.optString("from", null)

                Log.d("Bridge", "WebRTC offer from $fromUser")

                // If call already pending or active, ignore
                if (WebRtcManager.hasPendingOffer() || WebRtcManager.isInCall()) {
                    return@on
                }

                // Store offer and launch VideoCallActivity
                WebRtcManager.setPendingOffer(fromDevice, sdpObj, fromUser)
                // The offer is stored before the activity starts, so VideoCallActivity can read it
                // from WebRtcManager when it opens.
                val callIntent = Intent(this, VideoCallActivity::class.java).apply {
                    // NEW_TASK is required because the activity is started from a Service context
                    // rather than from an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(callIntent)
            }

            socket?.on("webrtc:answer") { args ->
                val obj = args[0] as JSONObject
                // An answer without an sdp object is ignored rather than passed on.
                val sdpObj = obj.optJSONObject("sdp") ?: return@on
                Log.d("Bridge", "WebRTC answer from ${obj.optString("from")}")
                WebRtcManager.handleRemoteAnswer(sdpObj)
            }

            socket?.on("webrtc:ice-candidate") { args ->
                val obj = args[0] as JSONObject
                // As with answers, a message without a candidate object is skipped.
                val candidateObj = obj.optJSONObject("candidate") ?: return@on
                WebRtcManager.handleIceCandidate(candidateObj)
            }

            socket?.on("webrtc:hangup") { args ->
                Log.d("Bridge", "WebRTC hangup")
                WebRtcManager.handleRemoteHangup()
            }

            // The socket library reconnects on its own using the options above, and EVENT_CONNECT
            // then runs its setup again.
            socket?.on(Socket.EVENT_DISCONNECT) {
                Log.w("Bridge", "Socket disconnected")
                updateNotification("Disconnected")
                isRunning = false
            }

            socket?.on(Socket.EVENT_CONNECT_ERROR) { args ->
                Log.e("Bridge", "Socket connect error: ${args.firstOrNull()}")
                updateNotification("Connection error")
            }

            socket?.connect()

        } catch (e: Exception) {
            Log.e("Bridge", "Failed to create socket", e)
            updateNotification("Failed: ${e.message}")
        }
    }

    private fun connectBle() {
        // connectBle is reached only when the MAC is non-empty. This check also guards against a
        // null read of the mutable field.
        val mac = bleMac ?: return
        Log.d("Bridge", "Connecting BLE to $mac")
        val btManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val adapter = btManager.adapter
        // With no adapter or Bluetooth turned off, the bridge keeps running as a socket-only
        // relay.
        if (adapter == null || !adapter.isEnabled) {
            Log.w("Bridge", "Bluetooth not available")
            return
        }
        val device = adapter.getRemoteDevice(mac)
        val manager = BleManager.get(this)
        // The callbacks only log and update the notification. A successful connect shows the
        // peripheral's name in place of the device id.
        manager.connect(
            device,
            onConnected = { id, name ->
                Log.d("Bridge", "BLE connected, id=$id name=$name")
                updateNotification("Bridge active - $name")
            },
            onError = { msg ->
                Log.e("Bridge", "BLE error: $msg")
            }
        )
        bleManager = manager
    }

    /**
     * Builds a new notification each time with the same channel, icon and tap intent. Posting it
     * under NOTIFICATION_ID replaces the current one.
     */
    private fun updateNotification(text: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(
            Constants.NOTIFICATION_ID,
            Notification.Builder(this, Constants.CHANNEL_ID)
                .setContentTitle("RenviNo Bridge")
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(
                    PendingIntent.getActivity(
                        this, 0,
                        Intent(this, MainActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                .setOngoing(true)
                .build()
        )
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW keeps the ongoing status notification silent.
        val channel = NotificationChannel(
            Constants.CHANNEL_ID,
            "RenviNo Bridge",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Bridge service notification"
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    private fun startHeartbeat() {
        // Cancelling first prevents two loops from running after a reconnect calls this method
        // again.
        stopHeartbeat()
        val devId = prismaDeviceId ?: return
        heartbeatRunnable = object : Runnable {
            override fun run() {
                socket?.emit("device:heartbeat", JSONObject().apply {
                    put("deviceId", devId)
                })
                // The runnable reposts itself, so heartbeats go out every 25 000 ms, the first one
                // 25 s after connect, until stopHeartbeat removes it.
                handler.postDelayed(this, 25_000)
            }
        }
        handler.postDelayed(heartbeatRunnable!!, 25_000)
    }

    private fun stopHeartbeat() {
        heartbeatRunnable?.let { handler.removeCallbacks(it) }
        heartbeatRunnable = null
    }

    override fun onDestroy() {
        stopHeartbeat()
        // BLE is released before the socket, so no command can reach the peripheral while the
        // service is closing.
        bleManager?.disconnect()
        socket?.apply {
            // device:leave is emitted before disconnect so it can still be sent over the open
            // connection.
            prismaDeviceId?.let { emit("device:leave", JSONObject().apply { put("deviceId", it) }) }
            disconnect()
            // Listeners are removed last, so no handler runs against this service after it is
            // destroyed.
            off()
        }
        isRunning = false
        Log.d("Bridge", "Service destroyed")
        super.onDestroy()
    }
}
