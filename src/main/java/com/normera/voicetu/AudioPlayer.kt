/*
 * Plays 24 kHz mono 16-bit PCM through a streaming AudioTrack. start builds and starts the track
 * once, and stop releases it and clears the reference. Between those calls, playFrame decodes
 * little-endian bytes into samples, scales them with applyVolume, re-encodes them and writes the
 * result. Frames that arrive before start, after stop, while deafened or at near-zero volume are
 * dropped without error.
 */
package com.normera.voicetu

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log

/**
 * Plays received PCM audio via AudioTrack with volume scaling
 */
class AudioPlayer {
    companion object {
        private const val TAG = "AudioPlayer"
        const val SAMPLE_RATE = 24000
        const val CHANNEL = AudioFormat.CHANNEL_OUT_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        /**
         * playFrame returns at any volume below this, so nothing is written and no silence is
         * queued.
         */
        const val MIN_VOLUME = 0.01f
    }

    private var audioTrack: AudioTrack? = null
    @Volatile private var deafened = false

    fun start() {
        if (audioTrack != null) return

        // The buffer holds at least 8192 bytes, which is 4096 samples or about 171 ms at 24 kHz.
        val bufSize = maxOf(
            AudioTrack.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING),
            8192
        )

        audioTrack = AudioTrack(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
            AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(CHANNEL)
                .setEncoding(ENCODING)
                .build(),
            bufSize,
            AudioTrack.MODE_STREAM,
            AudioManager.AUDIO_SESSION_ID_GENERATE
        ).apply {
            // The track stays assigned even when it failed to initialize; only play is skipped.
            if (state == AudioTrack.STATE_INITIALIZED) {
                play()
            } else {
                Log.e(TAG, "AudioTrack not initialized")
            }
        }
    }

    fun stop() {
        audioTrack?.apply {
            // stop can throw on a track that never initialized, and catching that lets release
            // still run.
            try { stop() } catch (_: Exception) {}
            release()
        }
        // Clearing the reference lets a later start build a new track, and it makes playFrame
        // return early.
        audioTrack = null
    }

    fun setDeafen(deafened: Boolean) {
        this.deafened = deafened
    }

    /**
     * Play a PCM frame.
     * @param pcmBytes raw 16-bit little-endian mono PCM
     * @param volume scaling factor from volume control
     */
    fun playFrame(pcmBytes: ByteArray, volume: Float) {
        if (deafened) return

        // Skip if volume nearly zero
        if (volume < MIN_VOLUME) return
        if (pcmBytes.isEmpty()) return

        val track = audioTrack ?: return

        // Convert ByteArray PCM16-LE to ShortArray and apply volume
        val samples = ShortArray(pcmBytes.size / 2) { i ->
            val lo = pcmBytes[i * 2].toInt() and 0xFF
            // Masking with 0xFF stops sign extension, so bytes 0x34, 0x12 decode to 0x1234. An odd
            // trailing byte is ignored by the size / 2.
            val hi = pcmBytes[i * 2 + 1].toInt() and 0xFF
            ((hi shl 8) or lo).toShort()
        }

        val scaled = applyVolume(samples, volume)

        // Convert back to ByteArray
        val outBytes = ByteArray(scaled.size * 2)
        for (i in scaled.indices) {
            val s = scaled[i].toInt()
            outBytes[i * 2] = (s and 0xFF).toByte()
            // The low byte is written first, which mirrors the decode above.
            outBytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
        }

        try {
            // In stream mode this write blocks until the data is queued. A negative result is an
            // error code.
            val result = track.write(outBytes, 0, outBytes.size)
            if (result < 0) {
                Log.w(TAG, "AudioTrack.write() error: $result")
            }
        } catch (e: Exception) {
            Log.e(TAG, "AudioTrack write error", e)
        }
    }

    /**
     * The product is truncated toward zero and clamped: 20000 at 2.0 gives 32767, and -301 at 0.5
     * gives -150.
     */
    fun applyVolume(samples: ShortArray, volume: Float): ShortArray {
        return ShortArray(samples.size) { i ->
            val scaled = (samples[i] * volume).toInt()
            scaled.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }
}
