package com.renvino.app.ui.call

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.renvino.app.R

import org.webrtc.SurfaceViewRenderer

/**
 * The call screen. Opening it while an offer is pending is the user's accept, so the call starts at
 * once; otherwise it shows the camera preview and waits for an offer.
 */
class VideoCallActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var micBtn: View
    private lateinit var videoToggleBtn: View
    private lateinit var micLabel: TextView
    private lateinit var videoLabel: TextView
    private lateinit var flipLabel: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_call)

        statusText = findViewById(R.id.callStatusText)
        micBtn = findViewById(R.id.micBtn)
        videoToggleBtn = findViewById(R.id.videoToggleBtn)
        micLabel = findViewById(R.id.micLabel)
        videoLabel = findViewById(R.id.videoLabel)
        flipLabel = findViewById(R.id.flipLabel)

        WebRtcManager.startPreview(this)
        WebRtcManager.attachViews(
            findViewById<SurfaceViewRenderer>(R.id.localVideoView),
            findViewById<SurfaceViewRenderer>(R.id.remoteVideoView)
        )

        micBtn.setOnClickListener {
            WebRtcManager.toggleMic()
            updateControls()
        }
        videoToggleBtn.setOnClickListener {
            WebRtcManager.toggleVideo()
            updateControls()
        }
        findViewById<View>(R.id.flipCameraBtn).setOnClickListener {
            WebRtcManager.switchCamera()
            updateControls()
        }
        findViewById<View>(R.id.hangupBtn).setOnClickListener {
            WebRtcManager.hangup()
            finish()
        }

        // Both callbacks can come from the socket thread, so they hop to the UI thread.
        WebRtcManager.onOfferReceived = {
            runOnUiThread { if (WebRtcManager.hasPendingOffer()) startCall() }
        }
        WebRtcManager.onCallEnded = { runOnUiThread { finish() } }

        if (WebRtcManager.hasPendingOffer()) startCall() else statusText.text = "Waiting for call..."
        updateControls()
    }

    private fun startCall() {
        WebRtcManager.startCall(this)
        val name = WebRtcManager.callerName
        statusText.text = if (name != null) "In call with $name" else "Incoming call"
    }

    private fun updateControls() {
        val muted = WebRtcManager.isMicMuted
        micBtn.setBackgroundResource(if (muted) R.drawable.btn_call_control_dim else R.drawable.btn_call_control)
        micLabel.text = if (muted) "Unmute" else "Mute"

        val videoOn = WebRtcManager.isVideoOn
        videoToggleBtn.setBackgroundResource(if (videoOn) R.drawable.btn_call_control else R.drawable.btn_call_control_dim)
        videoLabel.text = if (videoOn) "Video off" else "Video on"

        flipLabel.text = if (WebRtcManager.isFrontCamera) "Front" else "Back"
    }

    override fun onDestroy() {
        WebRtcManager.onOfferReceived = null
        WebRtcManager.onCallEnded = null
        WebRtcManager.destroy()
        super.onDestroy()
    }
}
