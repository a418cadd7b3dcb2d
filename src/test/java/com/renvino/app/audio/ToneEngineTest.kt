/*
 * Checks that ToneEngine gives each tone index its own AudioTrack. Restarting an index moves its
 * audio to a new track, and stopping one index or all of them ends the writes. WrittenAudioTrack
 * records every track Robolectric creates in a shared list and counts its writes. A test finds the
 * track a call opened by its position in that list, then watches whether its write count keeps
 * growing.
 */
package com.renvino.app.audio

import android.media.AudioTrack
import com.renvino.app.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/** Robolectric's AudioTrack drops 16-bit writes unseen: this one counts them and, like a real track, blocks for their play time. */
@Implements(AudioTrack::class)
class WrittenAudioTrack : ShadowAudioTrack() {
    /**
     * The engine writes from its own playback thread while the test thread reads this count, so
     * the field is volatile.
     */
    @Volatile var writes = 0
    init { tracks += this }

    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        writes++
        Thread.sleep(size * 1000L / 44100)
        return size
    }

    companion object { val tracks = CopyOnWriteArrayList<WrittenAudioTrack>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WrittenAudioTrack::class])
class ToneEngineTest {
    private val engine = ToneEngine()

    @Before fun setUp() { WrittenAudioTrack.tracks.clear(); ShadowAudioTrack.setMinBufferSize(8820) } // 100 ms buffers
    @After fun tearDown() = engine.stopAll()

    /** The track the channel [start] opens, once it writes. */
    private fun opened(start: () -> Unit): WrittenAudioTrack {
        val n = WrittenAudioTrack.tracks.size
        start()
        // Relies on new tracks being appended in creation order, so the track at the old size is
        // the one this call created.
        waitFor("a new track") { WrittenAudioTrack.tracks.size > n && WrittenAudioTrack.tracks[n].writes > 0 }
        return WrittenAudioTrack.tracks[n]
    }

    private fun assertWriting(t: WrittenAudioTrack) { val n = t.writes; waitFor("more audio") { t.writes > n } }
    /**
     * The first 150 ms lets a write already in progress finish. The next 300 ms, about three
     * buffers, must then add no writes.
     */
    private fun assertSilent(t: WrittenAudioTrack) { Thread.sleep(150); val n = t.writes; Thread.sleep(300); assertEquals(n, t.writes) }

    @Test fun eachIndexPlaysOnItsOwnTrackUntilRestartedOrStopped() {
        val first = opened { engine.startTone(0, 0, 0.5f) }
        val second = opened { engine.startTone(1, 0, 0.5f) }
        // Restarting index 0 opens a new track, so the first one should stop writing while index 1
        // plays on.
        val restarted = opened { engine.startTone(0, 0, 0.8f) }
        assertSilent(first)
        assertWriting(second)
        engine.stopTone(1)
        assertSilent(second)
        assertWriting(restarted)
        engine.stopAll()
        assertSilent(restarted)
    }
}
