package com.cyvofen.govchat.desktop.call

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import kotlin.math.PI
import kotlin.math.sin

/**
 * Ring tones synthesised as PCM and played via [javax.sound.sampled.Clip], with no audio resources to ship.
 * Each pattern loops continuously until [stop] is called.
 *
 * - Incoming (we're the callee): 1500 ms ring + 2500 ms silence.
 * - Outgoing (we initiated): 1000 ms tone + 3000 ms silence.
 *
 * All tones mix two frequencies. Amplitude stays modest.
 */
class CallRinger {

    private val lock = Any()
    private var clip: Clip? = null

    fun startIncoming() = startLoop(buildRing(toneMs = 1500, silenceMs = 2500, amplitude = 0.28))

    fun startOutgoing() = startLoop(buildRing(toneMs = 1000, silenceMs = 3000, amplitude = 0.18))

    /** Short, quiet 300 ms tone every 3 s while on a call, to signal a second call waiting. */
    fun startWaiting() = startLoop(buildRing(toneMs = 300, silenceMs = 2700, amplitude = 0.15))

    fun stop() = synchronized(lock) { stopLocked() }

    private fun startLoop(pcm: ByteArray) {
        synchronized(lock) {
            // Stopping first means only one clip ever plays; starting a new pattern replaces the
            // old one.
            stopLocked()
            runCatching {
                val c = AudioSystem.getClip()
                c.open(FORMAT, pcm, 0, pcm.size)
                c.loop(Clip.LOOP_CONTINUOUSLY)
                // Assigned only after a successful open and loop, so a failed start leaves clip
                // null and stop has nothing to close.
                clip = c
            }
            // Failures (e.g. no audio output device) are ignored.
        }
    }

    private fun stopLocked() {
        clip?.let { c ->
            runCatching { c.stop(); c.flush(); c.close() }
        }
        clip = null
    }

    private fun buildRing(toneMs: Int, silenceMs: Int, amplitude: Double): ByteArray {
        val sr = SAMPLE_RATE
        val toneN = sr * toneMs / 1000
        val silN = sr * silenceMs / 1000
        // Worked example at 44100 Hz: a 1500 ms tone is 66150 samples and 2500 ms silence is
        // 110250, giving 352800 bytes at two bytes per sample.
        val buf = ByteArray((toneN + silN) * 2)
        // Tiny linear fade-in/out at tone edges so a click-on/off doesn't snap the speakers.
        val ramp = (sr * 20 / 1000).coerceAtLeast(1)
        for (i in 0 until toneN) {
            val t = i.toDouble() / sr
            val env = when {
                i < ramp -> i.toDouble() / ramp
                // Mirrors the fade-in so the last tone sample reaches zero amplitude at i = toneN.
                i > toneN - ramp -> (toneN - i).toDouble() / ramp
                else -> 1.0
            }
            // Two simultaneous tones (440 Hz + 480 Hz).
            val s = amplitude * env * (
                sin(2.0 * PI * 440.0 * t) +
                sin(2.0 * PI * 480.0 * t)
            ) / 2.0
            // Each sine is at most 1, so the halved sum keeps s within ±amplitude; the clamp only
            // matters if amplitude exceeds 1.
            val v = (s * Short.MAX_VALUE).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            // Low byte first, matching the little-endian FORMAT; a different byte order would play
            // as noise.
            buf[i * 2] = (v and 0xFF).toByte()
            buf[i * 2 + 1] = ((v shr 8) and 0xFF).toByte()
        }
        // Silence tail is already zero from ByteArray allocation.
        return buf
    }

    private companion object {
        const val SAMPLE_RATE = 44100
        /**
         * Signed 16-bit mono little-endian; buildRing writes exactly this layout.
         */
        val FORMAT = AudioFormat(SAMPLE_RATE.toFloat(), 16, 1, true, /* bigEndian = */ false)
    }
}
