/*
 * Unit checks of the rules under the jobs: AudioPlayer's volume scaling, clamping and MIN_VOLUME
 * cut; AudioRecorder's RMS scale against VAD_THRESH; Neighbor row text and the adapter's eight-row
 * cap; and which messages WebSocketManager turns into callbacks. Each test builds its object
 * directly, with no service or server.
 */
package com.normera.voicetu

import java.util.concurrent.LinkedBlockingQueue
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun playerScalesClampsAndDropsQuietFrames() {
        val player = AudioPlayer()
        assertArrayEquals(shortArrayOf(500, -500), player.applyVolume(shortArrayOf(1000, -1000), 0.5f))
        // 20000 × 2 overflows a short, so the results clamp to 32767 and -32768.
        assertArrayEquals(shortArrayOf(32767, -32768), player.applyVolume(shortArrayOf(20000, -20000), 2.0f))
        val played = LinkedBlockingQueue<ByteArray>()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.add(data) }
        player.start()
        // A volume of half MIN_VOLUME is dropped, so only the next frame, at volume 1.0 and
        // unchanged, is played.
        player.playFrame(byteArrayOf(0xE8.toByte(), 0x03), AudioPlayer.MIN_VOLUME / 2)
        player.playFrame(byteArrayOf(0x18, 0xFC.toByte()), 1.0f)
        assertArrayEquals(byteArrayOf(0x18, 0xFC.toByte()), played.single())
        player.stop()
    }

    @Test
    fun rmsIsAboutOneAtFullScaleAndVadThresholdNear262() {
        val recorder = AudioRecorder { _, _ -> }
        // Full-scale samples give an RMS close to 1, so RMS is normalised to the 16-bit range.
        assertEquals(1.0f, recorder.computeRms(ShortArray(AudioRecorder.CHUNK_SIZE) { 32767 }), 0.001f)
        assertTrue(recorder.computeRms(ShortArray(AudioRecorder.CHUNK_SIZE) { 250 }) < AudioRecorder.VAD_THRESH)
        // 250 and -270 bracket the threshold, and the sign of the samples does not matter.
        assertTrue(recorder.computeRms(ShortArray(AudioRecorder.CHUNK_SIZE) { -270 }) > AudioRecorder.VAD_THRESH)
    }

    @Test
    fun neighborRowIconPercentAndAtMostEightRows() {
        val icons = listOf(true to true, true to false, false to true, false to false)
            .map { (muted, deafened) -> Neighbor("A", 1f, 1f, muted, deafened).getStatusIcon() }
        assertEquals(listOf("🔇🔕", "🔇", "🔕", "🎙️"), icons)
        // 0.756 shows as 75, so the percent is truncated, not rounded; 1.5 shows as 150, with no
        // cap at 100.
        assertEquals(75, Neighbor("A", 1f, 0.756f, false, false).getVolumePercent())
        assertEquals(150, Neighbor("A", 1f, 1.5f, false, false).getVolumePercent())

        val adapter = NeighborAdapter()
        // Nine neighbors yield eight rows.
        adapter.updateList(List(9) { Neighbor("P$it", 1f, 1f, false, false) })
        assertEquals(8, adapter.itemCount)
    }

    @Test
    fun managerIgnoresBadUnknownAndOwnMessages() {
        val events = mutableListOf<Any>()
        val manager = WebSocketManager("Ann", object : VoiceService.ServiceCallback {
            override fun onAudioReceived(pcm: ByteArray, volume: Float) { events.add(pcm.toList() to volume) }
            override fun onConnectionStatus(status: ConnectionStatus) { events.add(status) }
            override fun onNeighborsUpdate(neighbors: List<Neighbor>) { events.add(neighbors) }
            override fun onReconnectRequired() { events.add("reconnect") }
        })
        manager.onMessage("not json")
        manager.onMessage("""{"type":"teleport"}""")
        // Audio from the manager's own nick is dropped, as is audio whose data does not decode;
        // neither produces a callback.
        manager.onMessage("""{"type":"audio","sender":"Ann","data":"6AM="}""")
        manager.onMessage("""{"type":"audio","sender":"Bob","data":"%%%"}""")
        assertEquals(emptyList<Any>(), events)
        manager.onMessage("""{"type":"audio","sender":"Bob","data":"6AM="}""")
        // A well-formed frame from another sender reaches onAudioReceived once, with volume 1.0
        // when the message carries none.
        assertEquals(listOf(listOf<Byte>(-24, 3) to 1.0f), events)
    }
}
