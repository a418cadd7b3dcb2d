/*
 * Tests the call screen and WebRtcManager's static state, both through the bridge and driven
 * directly. The end-to-end test emits webrtc:offer from a controller socket and lets BridgeService
 * start VideoCallActivity. It then reads the answer and ICE candidates the controller receives.
 * The other tests feed offers with setPendingOffer and capture outgoing events with setEmitFn.
 * WebRtcManager's callbacks, peer connection and toggle flags outlive a single activity, so
 * tearDown clears the callbacks and destroys it, and the last test can carry mute and video off
 * from one screen into the next.
 */
package com.renvino.app.ui.call

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.renvino.app.R
import com.renvino.app.StandInServer
import com.renvino.app.api
import com.renvino.app.loggedInWith
import com.renvino.app.ui.bridge.BridgeService
import com.renvino.app.waitFor
import io.socket.client.IO
import io.socket.client.Socket
import java.util.Collections
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import stubs.ctbox.CtBox

@RunWith(RobolectricTestRunner::class)
class VideoCallActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: Socket? = null

    /**
     * Builds a minimal offer SDP with one m-section per kind, numbered by position. For example,
     * offer("audio", "video") gives mid 0 with payload type 96 and mid 1 with payload type 97.
     * Only the kinds and their order vary, so an answer can be checked against which sections the
     * offer held.
     */
    private fun offer(vararg kinds: String) = JSONObject().put("type", "offer").put("sdp",
        "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + kinds.withIndex().joinToString("") { (i, kind) ->
            "m=$kind 9 UDP/TLS/RTP/SAVPF ${96 + i}\r\nc=IN IP4 0.0.0.0\r\na=mid:$i\r\na=sendrecv\r\na=rtpmap:${96 + i} x/90000\r\n"
        })

    private fun text(a: VideoCallActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * This is the resource id the background drawable was created from, which tells the normal and
     * dim button styles apart.
     */
    private fun background(a: VideoCallActivity, id: Int) = shadowOf(a.findViewById<View>(id).background).createdFromResId

    /**
     * WebRtcManager keeps its state between tests, so the callbacks are cleared and the manager
     * destroyed before the next test starts.
     */
    @After fun tearDown() {
        controller?.close()
        WebRtcManager.onOfferReceived = null
        WebRtcManager.onCallEnded = null
        WebRtcManager.destroy()
    }

    /** Job 13 end to end: the owner calls the box's phone through the server; the bridge opens the call screen, which answers. */
    @Test fun answersACallFromTheControllerThroughTheBridge() {
        val box = CtBox(address = "24:0A:C4:00:13:01", id = "BOX-VC-${System.nanoTime()}").install(app)
        val (token, device) = loggedInWith(app, box)
        val devId = device.getString("id")
        // The list is synchronized because socket listeners run on the socket's thread while the
        // test thread reads it.
        val got = Collections.synchronizedList(mutableListOf<Pair<String, JSONObject>>())
        val controller = IO.socket(StandInServer.baseUrl, IO.Options().apply { auth = mapOf("token" to token) })
            .also { this.controller = it }
        // Listeners are added before connect so that no early answer or candidate is missed.
        for (event in listOf("webrtc:answer", "webrtc:ice-candidate")) controller.on(event) { got += event to it[0] as JSONObject }
        controller.connect()
        val service = Robolectric.buildService(BridgeService::class.java, Intent(app, BridgeService::class.java)
            .putExtra("prismaDeviceId", devId).putExtra("bleMac", box.address)).create().startCommand(0, 1)
        waitFor("bridge joined and controller connected") {
            controller.connected() && api("GET", "api/devices/$devId").second.contains("\"online\":true")
        }
        // Counts the calls to handled so each one sends a fresh macro index: 101, then 102.
        var marks = 0
        // The bridge handles the controller's messages in order: a macro command's broadcast marks those before it as handled.
        fun handled() {
            val index = ++marks
            controller.emit("device:command", JSONObject().put("deviceId", devId)
                .put("command", JSONObject().put("type", "macro").put("payload", JSONObject().put("index", 100 + index))))
            // The wait matches on the index alone, so the 101 broadcast from the first mark cannot
            // satisfy the second wait.
            waitFor("bridge handled the messages") { shadowOf(app).broadcastIntents.any { it.getIntExtra("index", -1) == 100 + index } }
        }

        controller.emit("webrtc:offer", JSONObject().put("deviceId", devId).put("sdp", offer("audio", "video")))
        lateinit var started: Intent
        // nextStartedActivity removes the intent it returns, so the null checks later show that no
        // further screen was started.
        waitFor("call screen started") { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(VideoCallActivity::class.java.name, started.component?.className)
        // A second offer while the first one is pending is ignored: no second screen, the first offer stays.
        controller.emit("webrtc:offer", JSONObject().put("deviceId", devId).put("sdp", offer("audio")))
        handled()
        // The second offer was emitted before the mark, so any screen it started would already be
        // queued here.
        assertNull(shadowOf(app).nextStartedActivity)

        // The screen is built from the intent the bridge started, so it runs as the bridge opened
        // it.
        val call = Robolectric.buildActivity(VideoCallActivity::class.java, started).setup()
        assertTrue(text(call.get(), R.id.callStatusText).startsWith("In call with user"))
        waitFor("answer and local candidates at the controller") { got.any { it.first == "webrtc:answer" } && got.any { it.first == "webrtc:ice-candidate" } }
        val answer = got.first { it.first == "webrtc:answer" }.second
        assertEquals(devId, answer.getString("deviceId"))
        assertEquals("answer", answer.getJSONObject("sdp").getString("type"))
        val sdp = answer.getJSONObject("sdp").getString("sdp")
        // The answer mirrors the first offer and sends the camera and microphone tracks of the preview.
        assertTrue(sdp, sdp.contains("m=audio") && sdp.contains("m=video") && sdp.contains("a=msid:audio0 audio0") && sdp.contains("a=msid:video0 video0"))
        // Only the first local candidate is checked, and only for the prefix that SDP candidate
        // lines begin with.
        val candidate = got.first { it.first == "webrtc:ice-candidate" }.second.getJSONObject("candidate")
        assertTrue(candidate.getString("candidate").startsWith("candidate:"))

        // A new offer during the call is ignored too.
        controller.emit("webrtc:offer", JSONObject().put("deviceId", devId).put("sdp", offer("audio", "video")))
        // The controller's candidate reaches the peer connection, which then connects.
        controller.emit("webrtc:ice-candidate", JSONObject().put("deviceId", devId).put("candidate", JSONObject()
            .put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 2122260223 192.0.2.1 50000 typ host")))
        handled()
        assertNull(shadowOf(app).nextStartedActivity)
        // Still exactly one answer after the in-call offer and the mark, so that offer produced no
        // answer.
        assertEquals(1, got.count { it.first == "webrtc:answer" })
        // Neither the peer connection nor its ice state is exposed, so both are read by
        // reflection.
        val pc = WebRtcManager::class.java.getDeclaredField("peerConnection").apply { isAccessible = true }.get(null)
        assertEquals("CONNECTED", PeerConnection::class.java.getDeclaredField("ice").apply { isAccessible = true }.get(pc).toString())

        controller.emit("webrtc:hangup", JSONObject().put("deviceId", devId))
        // The remote hang-up finishes the activity by itself; destroy then runs the screen's
        // teardown before the service ends.
        waitFor("call screen closed by the remote hang-up") { call.get().isFinishing }
        call.destroy()
        service.destroy()
    }

    /** Opened from the main screen with no offer it waits; an offer arriving then starts the call; hang-up signals and closes. */
    @Test fun waitsForAnOfferThenHangsUp() {
        val emitted = Collections.synchronizedList(mutableListOf<Pair<String, JSONObject>>())
        // Emits are captured in a list instead of going to a socket, so the test sees each event
        // the manager sends.
        WebRtcManager.setEmitFn { event, data -> emitted += event to data }
        // Built without an intent, so the screen has no offer and waits.
        val call = Robolectric.buildActivity(VideoCallActivity::class.java).setup().get()
        assertEquals("Waiting for call...", text(call, R.id.callStatusText))
        assertTrue(emitted.isEmpty())

        // An offer set while the screen is waiting is picked up without restarting it: the status
        // changes and an answer goes to dev-1.
        WebRtcManager.setPendingOffer("dev-1", offer("audio", "video"), null)
        waitFor("answer") { emitted.any { it.first == "webrtc:answer" } }
        assertEquals("Incoming call", text(call, R.id.callStatusText))
        assertEquals("dev-1", emitted.first { it.first == "webrtc:answer" }.second.getString("deviceId"))
        assertTrue(WebRtcManager.isInCall())

        call.findViewById<View>(R.id.hangupBtn).performClick()
        // The hangup is the last event emitted and carries the device id of the call it ends.
        assertEquals("webrtc:hangup", emitted.last().first)
        assertEquals("dev-1", emitted.last().second.getString("deviceId"))
        assertTrue(call.isFinishing)
        assertTrue(!WebRtcManager.isInCall())
    }

    /** The mic, video and camera buttons switch their state in WebRtcManager and show it, both ways. */
    @Test fun controlsToggleAndShowTheirState() {
        val call = Robolectric.buildActivity(VideoCallActivity::class.java).setup().get()
        // Each entry holds a button, its label, and the label text before and after one click.
        val states = listOf(
            Triple(R.id.micBtn, R.id.micLabel, listOf("Mute", "Unmute")),
            Triple(R.id.videoToggleBtn, R.id.videoLabel, listOf("Video off", "Video on")),
            Triple(R.id.flipCameraBtn, R.id.flipLabel, listOf("Front", "Back")))
        for ((button, label, texts) in states) {
            assertEquals(texts[0], text(call, label))
            call.findViewById<View>(button).performClick()
            assertEquals(texts[1], text(call, label))
            // The flip button keeps one background either way, so only mic and video are checked
            // for the dim style.
            if (button != R.id.flipCameraBtn) assertEquals(R.drawable.btn_call_control_dim, background(call, button))
            call.findViewById<View>(button).performClick()
            assertEquals(texts[0], text(call, label))
            if (button != R.id.flipCameraBtn) assertEquals(R.drawable.btn_call_control, background(call, button))
        }
        // Each button is clicked twice, so the flags must end where they began.
        assertTrue(!WebRtcManager.isMicMuted && WebRtcManager.isVideoOn && WebRtcManager.isFrontCamera)
    }

    /** Mute and video off hold into the next call's tracks; candidates sent while it rings reach it. */
    @Test fun nextCallKeepsMuteVideoOffAndEarlyCandidates() {
        // Emits are dropped because only the tracks and the connection state matter here.
        WebRtcManager.setEmitFn { _, _ -> }
        val buttons = listOf(R.id.micBtn, R.id.videoToggleBtn)
        val first = Robolectric.buildActivity(VideoCallActivity::class.java).setup()
        // Mute and video off are set on a screen that has no call, and that screen is then
        // destroyed.
        buttons.forEach { first.get().findViewById<View>(it).performClick() }
        first.destroy()
        WebRtcManager.setPendingOffer("dev-2", offer("audio", "video"), null)
        // This candidate arrives before any screen answers the offer; the CONNECTED check below
        // shows it still reaches the peer connection made later.
        WebRtcManager.handleIceCandidate(JSONObject().put("sdpMid", "0").put("candidate", "candidate:1 1 udp 1 192.0.2.1 5000 typ host"))
        val call = Robolectric.buildActivity(VideoCallActivity::class.java).setup().get()
        fun field(name: String) = WebRtcManager::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)
        // The new call's tracks start disabled, following the flags set on the earlier screen.
        assertTrue(!(field("localAudioTrack") as MediaStreamTrack).enabled() && !(field("localVideoTrack") as MediaStreamTrack).enabled())
        assertEquals("CONNECTED", PeerConnection::class.java.getDeclaredField("ice").apply { isAccessible = true }.get(field("peerConnection")).toString())
        // Clicking both again turns the microphone and video back on before tearDown.
        buttons.forEach { call.findViewById<View>(it).performClick() }
    }
}
