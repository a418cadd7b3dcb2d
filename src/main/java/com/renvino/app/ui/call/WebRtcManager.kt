/*
 * Drives the answering side of a WebRTC call as a process-wide singleton whose media objects,
 * views and flags all live in shared fields. An incoming offer is only stored by setPendingOffer.
 * startCall then builds the peer connection, applies the stored offer and chains createPeerAnswer,
 * which sends the answer through the function given to setEmitFn. ICE candidates travel out
 * through the same emitter and come in through handleIceCandidate, and remote ones that arrive
 * early wait in pendingCandidates. init, directly or through startPreview, must run before
 * attachViews can initialize views. cleanup, hangup and destroy release everything in a fixed
 * order that later calls rely on.
 */
package com.renvino.app.ui.call

import android.content.Context
import android.graphics.Color
import android.util.Log
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * WebRtcManager — handles incoming WebRTC calls on the Android side.
 * Flow: onOffer → setPendingOffer (stores SDP, notifies onOfferReceived) → user accepts → startCall (peerConnection + answer)
 */
object WebRtcManager {
    private const val TAG = "WebRtcManager"

    /**
     * Built once by init and reused across calls; cleanup leaves it alive and only destroy
     * disposes it, so every track and source it creates must be disposed before that.
     */
    private var peerConnectionFactory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var videoCapturer: VideoCapturer? = null
    private var localVideoTrack: VideoTrack? = null
    private var localAudioTrack: AudioTrack? = null
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var surfaceHelper: SurfaceTextureHelper? = null
    /**
     * One EGL context shared by the codec factories, both renderers and the capture
     * SurfaceTextureHelper; destroy releases it last.
     */
    private var eglBase: EglBase? = null

    /**
     * Held so that tracks created or toggled later can attach to whichever view is current; both
     * are null before attachViews and after detachViews.
     */
    private var localVideoSink: SurfaceViewRenderer? = null
    private var remoteVideoSink: SurfaceViewRenderer? = null
    /**
     * Sends the webrtc:answer, webrtc:ice-candidate and webrtc:hangup events; while unset those
     * events are dropped, because each send goes through ?.invoke.
     */
    private var emitFn: ((String, JSONObject) -> Unit)? = null
    var onOfferReceived: (() -> Unit)? = null
    var onCallEnded: (() -> Unit)? = null

    // Pending pre-ringing data
    private var pendingSdp: JSONObject? = null
    /**
     * Cleared by startCall once the offer is issued, unlike currentDeviceId, which keeps
     * addressing outgoing signals for the rest of the call.
     */
    private var pendingDeviceId: String? = null
    // Remote candidates that came before startCall applied the offer
    private val pendingCandidates = mutableListOf<IceCandidate>()

    var callerName: String? = null
        private set

    private var currentDeviceId: String? = null

    var isVideoOn: Boolean = true
        private set
    var isMicMuted: Boolean = false
        private set
    var isFrontCamera: Boolean = true  // tracks the current camera
        private set

    fun setEmitFn(fn: (String, JSONObject) -> Unit) {
        emitFn = fn
    }

    /**
     * True from setPendingOffer until startCall consumes the offer.
     */
    fun hasPendingOffer(): Boolean = pendingSdp != null

    /**
     * True as soon as a connection is built, which is before the remote offer is applied; cleanup
     * makes it false.
     */
    fun isInCall(): Boolean = peerConnection != null

    /** Phase 1: Store offer + notify listener. Does NOT create peer connection or capture camera */
    fun setPendingOffer(deviceId: String, sdpJson: JSONObject, from: String?) {
        pendingDeviceId = deviceId
        pendingSdp = sdpJson
        currentDeviceId = deviceId
        callerName = from
        // Candidates left from an earlier offer are dropped so they are never applied to this one;
        // the clear runs before the listener is told, so a listener that calls startCall at once
        // starts with an empty queue.
        synchronized(pendingCandidates) { pendingCandidates.clear() }
        Log.d(TAG, "Pending offer stored for $deviceId from $from")
        onOfferReceived?.invoke()
    }

    /** Init WebRTC factory (safe to call multiple times — no-ops if already done) */
    fun init(ctx: Context) {
        // Only the factory is checked, so after destroy nulls it, a later call rebuilds both the
        // factory and the EGL context.
        if (peerConnectionFactory != null) return
        val options = PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
            .createInitializationOptions()
        PeerConnectionFactory.initialize(options)
        eglBase = EglBase.create()
        peerConnectionFactory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(
                DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, true)
            )
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase!!.eglBaseContext))
            .createPeerConnectionFactory()
        Log.d(TAG, "PeerConnectionFactory initialized")
    }

    /** Wire up SurfaceViewRenderers */
    fun attachViews(localView: SurfaceViewRenderer, remoteView: SurfaceViewRenderer) {
        localVideoSink = localView
        remoteVideoSink = remoteView
        // The views are stored even without an EGL context, but then they stay uninitialized and
        // the method returns here.
        val egl = eglBase ?: return
        localView.init(egl.eglBaseContext, null)
        // Starts mirrored to suit the front camera; switchCamera updates the mirror later.
        localView.setMirror(true)
        localView.setEnableHardwareScaler(true)
        remoteView.init(egl.eglBaseContext, null)
        remoteView.setEnableHardwareScaler(true)
        // If camera already running (pre-inited), plug in now
        localVideoTrack?.addSink(localView)
        Log.d(TAG, "Views attached")
    }

    /** Start camera + tracks ahead of the call */
    fun startPreview(ctx: Context) {
        init(ctx)
        startLocalCapture(ctx)
        Log.d(TAG, "Preview started — awaiting call")
    }

    /** Detach sinks without destroying tracks */
    fun detachViews() {
        // When no local view is attached, the elvis return exits at once and the remote view is
        // not touched either; tracks stay alive for a later attachViews.
        localVideoTrack?.removeSink(localVideoSink ?: return)
        localVideoSink?.release()
        remoteVideoSink?.release()
        localVideoSink = null
        remoteVideoSink = null
    }

    /** Phase 2: Create peer connection using pending SDP */
    fun startCall(ctx: Context) {
        // Both values come from setPendingOffer; without them nothing is created.
        val deviceId = pendingDeviceId ?: run { Log.e(TAG, "No pending offer"); return }
        val sdp = pendingSdp ?: run { Log.e(TAG, "No pending SDP"); return }

        // A leftover connection has to be closed and cleared first, because createPeerConnection
        // returns without building anything while one exists.
        if (peerConnection != null) {
            Log.d(TAG, "Cleaning up stale peer connection")
            peerConnection?.close()
            peerConnection = null
        }

        if (peerConnectionFactory == null) init(ctx)
        createPeerConnection()

        // Reuse existing local tracks if already started by startPreview
        if (localAudioTrack == null) {
            // No tracks exist yet, so capture starts now and startLocalCapture itself adds the
            // tracks to the fresh connection.
            startLocalCapture(ctx)
        } else {
            Log.d(TAG, "Reusing existing local tracks")
            // These tracks were made during preview, when no connection existed, so they are
            // attached here by hand with the same stream ids startLocalCapture uses.
            localAudioTrack?.let { peerConnection?.addTrack(it, listOf("audio0")) }
            localVideoTrack?.let { peerConnection?.addTrack(it, listOf("video0")) }
        }

        // A missing type defaults to offer, and any value other than offer becomes ANSWER: type
        // "offer" or no type gives OFFER, type "answer" gives ANSWER.
        val sdpType = sdp.optString("type", "offer")
        val sdpStr = sdp.optString("sdp", "")
        // On an empty SDP the method returns before the pending fields are cleared, so
        // hasPendingOffer stays true.
        if (sdpStr.isEmpty()) { Log.e(TAG, "Empty SDP string"); return }

        val sd = SessionDescription(
            if (sdpType == "offer") SessionDescription.Type.OFFER else SessionDescription.Type.ANSWER,
            sdpStr
        )
        peerConnection?.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(p0: SessionDescription?) {}
            override fun onSetSuccess() {
                Log.d(TAG, "Remote description set, creating answer")
                // An answer can be created only after the remote offer is applied, so this step is
                // chained in the success callback. Candidates kept until now can be applied too.
                synchronized(pendingCandidates) {
                    pendingCandidates.forEach { peerConnection?.addIceCandidate(it) }
                    pendingCandidates.clear()
                }
                createPeerAnswer()
            }
            override fun onCreateFailure(p0: String?) { Log.e(TAG, "setRemote onCreateFail: $p0") }
            override fun onSetFailure(p0: String?) { Log.e(TAG, "setRemote onSetFail: $p0") }
        }, sd)

        // Cleared right after the asynchronous call is issued, not in its callback; the observer
        // reads neither field, so the offer counts as consumed even if applying it later fails.
        pendingSdp = null
        pendingDeviceId = null
    }

    /** Handle ICE candidate; kept until startCall has applied the offer */
    fun handleIceCandidate(candidateJson: JSONObject) {
        // Missing fields fall back to an empty mid, index 0 and an empty candidate string; the
        // keys match the ones onIceCandidate emits.
        val candidate = IceCandidate(
            candidateJson.optString("sdpMid", ""),
            candidateJson.optInt("sdpMLineIndex", 0),
            candidateJson.optString("candidate", "")
        )
        // A candidate the connection can't take yet (none built while ringing, or no offer applied)
        // is kept and added once the offer is.
        if (peerConnection?.addIceCandidate(candidate) != true) synchronized(pendingCandidates) { pendingCandidates.add(candidate) }
    }

    /**
     * The type is always ANSWER, whatever the JSON says; with no connection, the description is
     * built and then dropped.
     */
    fun handleRemoteAnswer(sdpJson: JSONObject) {
        val sdpStr = sdpJson.optString("sdp", "")
        if (sdpStr.isEmpty()) return
        val desc = SessionDescription(SessionDescription.Type.ANSWER, sdpStr)
        peerConnection?.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(p0: SessionDescription?) {}
            override fun onSetSuccess() { Log.d(TAG, "Remote answer set") }
            override fun onCreateFailure(p0: String?) { Log.e(TAG, "ans onCreateFail: $p0") }
            override fun onSetFailure(p0: String?) { Log.e(TAG, "ans onSetFail: $p0") }
        }, desc)
    }

    /**
     * Sends nothing back, since the hangup came from the peer, and tells the listener that the
     * call has ended.
     */
    fun handleRemoteHangup() {
        Log.d(TAG, "Remote hangup")
        cleanup()
        onCallEnded?.invoke()
    }

    /**
     * Notifies the peer before releasing media, but unlike handleRemoteHangup it does not invoke
     * onCallEnded.
     */
    fun hangup() {
        currentDeviceId?.let { id ->
            emitFn?.invoke("webrtc:hangup", JSONObject().apply { put("deviceId", id) })
        }
        cleanup()
    }

    /**
     * Order matters: cleanup disposes the tracks and sources made by the factory, detachViews
     * releases the renderers that use the EGL context, and then the factory and finally the EGL
     * context go.
     */
    fun destroy() {
        cleanup()
        detachViews()
        peerConnectionFactory?.dispose()
        peerConnectionFactory = null
        eglBase?.release()
        eglBase = null
    }

    fun toggleMic() {
        // The track's enabled state is the inverse of the flag; with no track the flag still
        // flips, and startLocalCapture applies it to the next audio track.
        isMicMuted = !isMicMuted
        localAudioTrack?.setEnabled(!isMicMuted)
        Log.d(TAG, "Mic ${if (isMicMuted) "MUTED" else "ON"}")
    }

    fun toggleVideo() {
        // As with the mic, the flag survives without a track and startLocalCapture applies it when
        // it creates one.
        isVideoOn = !isVideoOn
        localVideoTrack?.setEnabled(isVideoOn)

        // Re-add the local sink when video is on, remove it when off
        if (isVideoOn) {
            localVideoSink?.let {
                it.setBackgroundColor(Color.TRANSPARENT)
                localVideoTrack?.addSink(it)
            }
        } else {
            localVideoSink?.let {
                localVideoTrack?.removeSink(it)
                // The literal is a Long because it exceeds Int.MAX_VALUE, so toInt turns it into
                // the ARGB int that setBackgroundColor takes.
                it.setBackgroundColor(0xFF111122.toInt())
            }
        }
        Log.d(TAG, "Video ${if (isVideoOn) "ON" else "OFF"}")
    }

    fun switchCamera() {
        val capturer = videoCapturer
        // Only camera capturers can switch, and with no camera videoCapturer is null and nothing
        // changes; the switch is given no result handler, so the flag and the mirror flip at once.
        if (capturer is CameraVideoCapturer) {
            capturer.switchCamera(null)
            isFrontCamera = !isFrontCamera
            // Update mirror to match camera
            localVideoSink?.setMirror(isFrontCamera)
            Log.d(TAG, "Camera: ${if (isFrontCamera) "front" else "back"}")
        }
    }

    // ─── Helpers ──────────────────────────────────────────────────────────────

    fun createPeerConnection() {
        // Returns without building if the factory is missing or a connection already exists;
        // startCall relies on the second check after it closes any stale connection.
        val factory = peerConnectionFactory ?: return
        if (peerConnection != null) return

        // Only a STUN server is listed, so no relay server is configured.
        val iceServers = listOf(
            PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer()
        )
        val rtcConfig = PeerConnection.RTCConfiguration(iceServers).apply {
            // Under Unified Plan, tracks are added with addTrack and remote media arrives in
            // onAddTrack rather than onAddStream.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }

        peerConnection = factory.createPeerConnection(rtcConfig, object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate?) {
                candidate ?: return
                // Candidates gathered while no device id is set are dropped, since there is no
                // target to address.
                val deviceId = currentDeviceId ?: return
                val json = JSONObject().apply {
                    put("deviceId", deviceId)
                    put("candidate", JSONObject().apply {
                        put("sdpMid", candidate.sdpMid)
                        put("sdpMLineIndex", candidate.sdpMLineIndex)
                        put("candidate", candidate.sdp)
                    })
                }
                emitFn?.invoke("webrtc:ice-candidate", json)
            }

            // Remote tracks arrive via onAddTrack
            override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {
                val track = receiver?.track() ?: return
                when (track) {
                    is VideoTrack -> {
                        Log.d(TAG, "Remote video track added")
                        // Renders into whichever remote view is attached at this moment; remote
                        // audio plays without a sink.
                        remoteVideoSink?.let { track.addSink(it) }
                    }
                    is AudioTrack -> Log.d(TAG, "Remote audio track added — auto-play via WebRTC")
                }
            }

            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {
                Log.d(TAG, "ICE state: $state")
                // Both this handler and onConnectionChange may end the call, so cleanup and
                // onCallEnded can run more than once for one failure; cleanup copes because it
                // null-checks and clears every field.
                if (state == PeerConnection.IceConnectionState.FAILED ||
                    state == PeerConnection.IceConnectionState.CLOSED) {
                    cleanup()
                    onCallEnded?.invoke()
                }
            }

            override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
                Log.d(TAG, "Connection state: $state")
                // Unlike the ICE handler, this one also treats DISCONNECTED as the end of the
                // call.
                if (state == PeerConnection.PeerConnectionState.FAILED ||
                    state == PeerConnection.PeerConnectionState.DISCONNECTED) {
                    cleanup()
                    onCallEnded?.invoke()
                }
            }

            // Required stubs
            override fun onSignalingChange(p0: PeerConnection.SignalingState?) {}
            override fun onIceConnectionReceivingChange(p0: Boolean) {}
            override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {}
            override fun onAddStream(p0: MediaStream?) {}
            override fun onRemoveStream(p0: MediaStream?) {}
            override fun onDataChannel(p0: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onIceGatheringChange(p0: PeerConnection.IceGatheringState?) {}
            override fun onRemoveTrack(p0: RtpReceiver?) {}
            override fun onStandardizedIceConnectionChange(p0: PeerConnection.IceConnectionState?) {}
        })
    }

    private fun startLocalCapture(ctx: Context) {
        // Does nothing without a factory, so init has to run first; startPreview and startCall
        // both make sure it does.
        val factory = peerConnectionFactory ?: return

        // Audio
        val audioSource = factory.createAudioSource(MediaConstraints())
        this.audioSource = audioSource
        // The track follows isMicMuted, which holds from an earlier call.
        localAudioTrack = factory.createAudioTrack("audio0", audioSource).apply { setEnabled(!isMicMuted) }
        Log.d(TAG, "Audio track created, enabled=${localAudioTrack?.enabled()}")

        // Video: prefer the front camera, otherwise the first one
        val enumerator = Camera1Enumerator(false)
        val deviceNames = enumerator.deviceNames
        // Example: on a device with only a back camera nothing matches as front-facing, so the
        // first camera is used and isFrontCamera becomes false.
        val deviceName = deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
            ?: deviceNames.firstOrNull()

        if (deviceName != null) {
            isFrontCamera = enumerator.isFrontFacing(deviceName)
            videoCapturer = enumerator.createCapturer(deviceName, null)
            val videoSource = factory.createVideoSource(false)
            // The helper runs on its own thread named capture and shares the EGL context; cleanup
            // disposes it after the capturer stops.
            val surfaceHelper = SurfaceTextureHelper.create("capture", eglBase?.eglBaseContext)
            this.videoSource = videoSource
            this.surfaceHelper = surfaceHelper
            videoCapturer?.initialize(surfaceHelper, ctx, videoSource.capturerObserver)
            // Requests 640x480 at 30 frames per second.
            videoCapturer?.startCapture(640, 480, 30)
            localVideoTrack = factory.createVideoTrack("video0", videoSource).apply { setEnabled(isVideoOn) }
            // Adds the attached local view, if any, so capture started after attachViews still
            // shows on screen.
            localVideoTrack?.let { track ->
                localVideoSink?.let { sink -> track.addSink(sink) }
            }
            Log.d(TAG, "Camera started: $deviceName")
        } else {
            Log.w(TAG, "No camera available — audio only")
        }

        // With no peer connection yet, as during startPreview, these calls do nothing and
        // startCall adds the tracks later.
        localAudioTrack?.let { peerConnection?.addTrack(it, listOf("audio0")) }
        localVideoTrack?.let { peerConnection?.addTrack(it, listOf("video0")) }
    }

    /**
     * Chains three asynchronous steps: create the answer, set it as the local description, and
     * only in that callback emit webrtc:answer as {deviceId, sdp:{type, sdp}}, so the peer never
     * receives an answer this side has not applied.
     */
    private fun createPeerAnswer() {
        val pc = peerConnection ?: return
        val constraints = MediaConstraints()
        pc.createAnswer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                sdp ?: return
                pc.setLocalDescription(object : SdpObserver {
                    override fun onCreateSuccess(p0: SessionDescription?) {}
                    override fun onSetSuccess() {
                        Log.d(TAG, "Answer set, emitting")
                        // Without a device id, the answer is applied locally but never sent.
                        val deviceId = currentDeviceId ?: return
                        val sdpObj = JSONObject().apply {
                            put("type", "answer")
                            put("sdp", sdp.description)
                        }
                        emitFn?.invoke("webrtc:answer", JSONObject().apply {
                            put("deviceId", deviceId)
                            put("sdp", sdpObj)
                        })
                    }
                    override fun onCreateFailure(p0: String?) { Log.e(TAG, "sL createFail: $p0") }
                    override fun onSetFailure(p0: String?) { Log.e(TAG, "sL setFail: $p0") }
                }, sdp)
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(p0: String?) { Log.e(TAG, "createAnsFail: $p0") }
            override fun onSetFailure(p0: String?) {}
        }, constraints)
    }

    /**
     * Only media and connection state are released here. currentDeviceId, callerName and the mic
     * and video flags persist into the next call; the camera flag is set again when capture starts.
     */
    fun cleanup() {
        // Remove tracks from the peer connection before disposing them
        localAudioTrack?.let { track ->
            peerConnection?.senders?.find { it.track() == track }?.let {
                peerConnection?.removeTrack(it)
            }
        }
        localVideoTrack?.let { track ->
            peerConnection?.senders?.find { it.track() == track }?.let {
                peerConnection?.removeTrack(it)
            }
        }
        // stopCapture may throw, and the error is ignored so that disposal still goes ahead.
        try {
            videoCapturer?.stopCapture()
        } catch (_: Exception) {}
        // The capturer is disposed before the surface helper it writes into, and each track before
        // the source it reads from.
        videoCapturer?.dispose()
        videoCapturer = null
        localVideoTrack?.dispose()
        localVideoTrack = null
        localAudioTrack?.dispose()
        localAudioTrack = null
        surfaceHelper?.dispose()
        surfaceHelper = null
        videoSource?.dispose()
        videoSource = null
        audioSource?.dispose()
        audioSource = null
        // Closed last, after its senders are removed; setting it to null makes isInCall false and
        // lets createPeerConnection build a new one.
        peerConnection?.close()
        peerConnection = null
        Log.d(TAG, "WebRTC cleaned up")
    }
}
