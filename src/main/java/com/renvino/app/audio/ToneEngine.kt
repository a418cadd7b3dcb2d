/*
 * Plays one continuous synthesized tone for each integer index, each on its own thread that writes
 * 16-bit mono PCM at 44100 Hz to an AudioTrack. The engine keeps a map of channels. Starting an
 * index first stops whatever was playing there, and master gain changes are pushed into every live
 * channel. Intensity sets both pitch and loudness, and it can change while a tone plays, because
 * the render loop rereads the volatile fields for each buffer.
 */
package com.renvino.app.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.sin

class ToneEngine {
    private val sampleRate = 44100
    private val tracks = mutableMapOf<Int, ToneChannel>()
    private var masterGain = 0.7f

    fun startTone(index: Int, waveform: Int, intensity: Float) {
        // The old channel is told to stop and joined before its map entry is replaced, so a
        // restart does not leave an orphaned thread keyed nowhere.
        stopTone(index)
        tracks[index] = ToneChannel(sampleRate, waveform, intensity, masterGain).also { it.start() }
    }

    fun stopTone(index: Int) {
        tracks[index]?.stop()
        tracks.remove(index)
    }

    fun setIntensity(index: Int, intensity: Float) {
        tracks[index]?.setIntensity(intensity)
    }

    fun setMasterGain(gain: Float) {
        masterGain = gain.coerceIn(0f, 1f)
        tracks.values.forEach { it.masterGain = masterGain }
    }

    fun stopAll() {
        tracks.values.forEach { it.stop() }
        tracks.clear()
    }

    fun destroy() = stopAll()

    private class ToneChannel(
        private val sampleRate: Int,
        private val waveform: Int,
        @Volatile private var intensity: Float,
        @Volatile var masterGain: Float
    ) {
        @Volatile private var running = false
        private var thread: Thread? = null
        private var phase = 0.0

        fun start() {
            running = true
            thread = Thread {
                val bufSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
                val track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    .setAudioFormat(AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                    .setBufferSizeInBytes(bufSize).build()
                track.play()
                val buffer = ShortArray(bufSize / 2)
                while (running) {
                    // Intensity 0 gives 80 Hz, 0.5 gives 340 Hz and 1 gives 600 Hz.
                    val freq = (80 + intensity * 520).toDouble()
                    val amp = (intensity * masterGain * 0.25).coerceIn(0.0, 1.0)
                    for (i in buffer.indices) {
                        val t = phase + 2.0 * PI * freq * i / sampleRate
                        val sample = when (waveform) {
                            1 -> (2.0 / PI) * asin(sin(t))
                            // This is a sawtooth: at t = π the fraction is 0.5, so the sample is 2
                            // * 0.5 - 1 = 0.
                            2 -> 2.0 * ((t / (2.0 * PI)) % 1.0) - 1.0
                            3 -> if (sin(t) > 0) 1.0 else -1.0
                            else -> sin(t)
                        }
                        val s16 = (sample * amp * Short.MAX_VALUE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                        buffer[i] = s16
                    }
                    // Advancing the phase by the whole buffer's span makes the next buffer
                    // continue the wave without a click, and wrapping it at 2π keeps the double
                    // from growing without bound.
                    phase += 2.0 * PI * freq * buffer.size / sampleRate
                    phase %= 2.0 * PI
                    track.write(buffer, 0, buffer.size)
                }
                track.stop(); track.release()
            }.also { it.start() }
        }

        fun setIntensity(value: Float) {
            intensity = value.coerceIn(0f, 1f)
        }

        fun stop() {
            running = false
            // Waits at most 300 ms for the loop to finish its current write and release the track.
            thread?.join(300)
            thread = null
        }
    }
}
