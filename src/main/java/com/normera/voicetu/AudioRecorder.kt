/*
 * Captures microphone audio on a daemon thread and passes each kept chunk to onFrame along with
 * its RMS level. start launches recordLoop, which creates, uses and releases its own AudioRecord
 * entirely on that thread. stop clears running, so the loop ends once the current read returns.
 * While muted, each chunk is reported as an empty array with its level. When not muted, chunks
 * below the voice threshold are dropped and louder ones are sent as little-endian bytes. onFrame
 * runs on the recorder thread.
 */
package com.normera.voicetu

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log

/**
 * Captures microphone audio via AudioRecord at 24kHz mono PCM 16-bit,
 * sends frames via callback. Handles mute and VAD in recording thread.
 */
class AudioRecorder(private val onFrame: (ByteArray, Float) -> Unit) {
    companion object {
        private const val TAG = "AudioRecorder"
        const val SAMPLE_RATE = 24000
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val CHUNK_SIZE = 2048
        /**
         * This compares against RMS normalized to full scale, where 0.008 is about 262 of 32768.
         */
        const val VAD_THRESH = 0.008f
    }

    /**
     * running is volatile so the loop thread sees a stop made from another thread.
     */
    @Volatile private var running = false
    @Volatile private var muted = false
    private var recordThread: Thread? = null

    fun start() {
        if (running) return
        running = true
        recordThread = Thread({ recordLoop() }, "VoiceTU-Recorder").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        running = false
        recordThread?.interrupt()
        recordThread = null
    }

    fun setMute(muted: Boolean) {
        this.muted = muted
    }

    private fun recordLoop() {
        val bufSize = maxOf(
            AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING),
            CHUNK_SIZE * 2 // minimum: CHUNK_SIZE shorts = CHUNK_SIZE*2 bytes for ShortArray
        )

        val record = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                SAMPLE_RATE, CHANNEL, ENCODING, bufSize
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create AudioRecord", e)
            return
        }

        if (record.state != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "AudioRecord not initialized")
            // It is released here because the finally block below covers only the path after this
            // check.
            record.release()
            return
        }

        try {
            record.startRecording()
            val buf = ShortArray(CHUNK_SIZE)
            while (running) {
                val read = record.read(buf, 0, CHUNK_SIZE)
                if (read < 0) {
                    Log.w(TAG, "AudioRecord.read() returned error: $read")
                    // A read error does not clear on retry (the device is gone, say), so the loop ends.
                    break
                }
                if (read == 0) continue

                // The RMS covers all CHUNK_SIZE entries of buf, including entries left over from
                // an earlier read when read is short.
                val rms = computeRms(buf)

                // Mute check
                if (muted) {
                    // An empty array carries the level but no audio, and AudioPlayer.playFrame
                    // ignores empty input.
                    onFrame(byteArrayOf(), rms)
                    continue
                }

                // VAD check — not muted but below threshold
                if (rms < VAD_THRESH) continue

                // Convert ShortArray to ByteArray (little-endian PCM16)
                val bytes = ByteArray(read * 2)
                // Only the first read samples are encoded, so the output is read * 2 bytes.
                for (i in 0 until read) {
                    val s = buf[i].toInt()
                    bytes[i * 2] = (s and 0xFF).toByte()
                    bytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
                }

                onFrame(bytes, rms)
            }
        } catch (e: InterruptedException) {
            // Thread interrupted, stop gracefully
        } catch (e: Exception) {
            Log.e(TAG, "Recording error", e)
        } finally {
            // This runs on every exit after initialization, including break, interrupt and errors,
            // so the recorder is always released.
            try { record.stop() } catch (_: Exception) {}
            record.release()
        }
    }

    fun computeRms(samples: ShortArray): Float {
        val sum = samples.fold(0.0) { acc, sample -> acc + sample.toLong() * sample }
        // A constant chunk of 16384 gives sqrt(16384²) / 32768 = 0.5.
        return (Math.sqrt(sum / CHUNK_SIZE) / 32768.0).toFloat()
    }
}
