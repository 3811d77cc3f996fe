package com.cyvofen.govchat.desktop.chat

import java.io.File
import java.nio.Buffer
import java.nio.ShortBuffer
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameGrabber
import org.bytedeco.javacv.Frame
import org.bytedeco.javacv.FrameGrabber

/**
 * Plays voice messages on desktop with Java Sound:
 *
 *   - JavaCV FFmpegFrameGrabber decodes the voice file to 16-bit PCM
 *   - a SourceDataLine plays the decoded samples.
 *
 * One track at a time. The decode+play loop runs on a daemon thread; the UI observes the
 * exposed [state] for the current message, play/pause flag, position and duration.
 * Seek and pause are supported.
 */
object DesktopVoicePlayer {

    data class State(
        val messageId: String? = null,
        val isPlaying: Boolean = false,
        val positionMs: Long = 0L,
        val durationMs: Long = 0L,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    @Volatile private var paused = false
    @Volatile private var stopRequested = false
    @Volatile private var seekToMs = -1L
    @Volatile private var worker: Thread? = null
    private val lock = Any()

    fun isCurrent(messageId: String): Boolean = _state.value.messageId == messageId

    /** Scrub to [fraction] (0..1) of the track. Only affects the track currently loaded. */
    fun seekTo(messageId: String, fraction: Float) {
        synchronized(lock) {
            val w = worker
            if (_state.value.messageId != messageId || w == null || !w.isAlive) return
            val dur = _state.value.durationMs
            if (dur <= 0) return
            // Fraction is clamped to 0..1. For example, 0.5 of 8000 ms gives 4000 ms.
            val target = (fraction.coerceIn(0f, 1f) * dur).toLong()
            seekToMs = target
            _state.value = _state.value.copy(positionMs = target) // snap the UI immediately
        }
    }

    fun togglePause() {
        synchronized(lock) {
            val w = worker
            if (w == null || !w.isAlive) return
            paused = !paused
            _state.value = _state.value.copy(isPlaying = !paused)
        }
    }

    fun start(messageId: String, file: File, durationSec: Int) {
        synchronized(lock) {
            stopInternal()
            // Reset after stopInternal, so the new worker does not inherit the stop flag set for
            // the old one.
            stopRequested = false
            paused = false
            seekToMs = -1L
            _state.value = State(messageId, isPlaying = true, positionMs = 0L, durationMs = durationSec * 1000L)
            worker = Thread({ playLoop(messageId, file, durationSec * 1000L) }, "voice-player").apply {
                isDaemon = true
                start()
            }
        }
    }

    fun stop() {
        synchronized(lock) { stopInternal() }
    }

    private fun stopInternal() {
        stopRequested = true
        paused = false
        // Waits at most 800 ms for the old thread. It may still be running afterwards, but it has
        // seen stopRequested and will exit.
        runCatching { worker?.join(800) }
        worker = null
        _state.value = State()
    }

    private fun playLoop(messageId: String, file: File, fallbackDurationMs: Long) {
        var grabber: FFmpegFrameGrabber? = null
        var line: SourceDataLine? = null
        try {
            // Only let libav log errors.
            avutil.av_log_set_level(avutil.AV_LOG_ERROR)
            grabber = FFmpegFrameGrabber(file).apply {
                sampleMode = FrameGrabber.SampleMode.SHORT
                start()
            }
            val g = grabber
            // Fall back to mono and 44.1 kHz when the decoder reports no value, so the AudioFormat
            // stays valid.
            val channels = if (g.audioChannels > 0) g.audioChannels else 1
            val sampleRate = if (g.sampleRate > 0) g.sampleRate else 44_100
            // lengthInTime is in microseconds. When the container reports none, the
            // caller-supplied duration is used instead.
            val durMs = if (g.lengthInTime > 0) g.lengthInTime / 1000 else fallbackDurationMs
            _state.value = _state.value.copy(durationMs = durMs)

            val format = AudioFormat(sampleRate.toFloat(), 16, channels, true, /* bigEndian = */ false)
            val sl = AudioSystem.getSourceDataLine(format)
            sl.open(format)
            sl.start()
            line = sl

            var frame: Frame? = g.grabSamples()
            while (frame != null && !stopRequested) {
                // While paused, poll every 40 ms but wake early for a stop or a pending seek, so
                // scrubbing a paused track still moves playback.
                while (paused && !stopRequested && seekToMs < 0L) Thread.sleep(40)
                if (stopRequested) break

                // Apply a pending seek: skip the stale buffered audio and rebase the clock.
                val target = seekToMs
                if (target >= 0L) {
                    seekToMs = -1L
                    // The grabber timestamp is in microseconds, so a 5000 ms target becomes
                    // 5,000,000. A failed seek is ignored and decoding continues from where it
                    // was.
                    runCatching { g.timestamp = target * 1000L } // microseconds
                    // Flushing drops audio already queued in the line, so the old position is not
                    // heard after the jump.
                    runCatching { sl.flush() }
                    _state.value = _state.value.copy(positionMs = target)
                    // The frame grabbed before the seek is stale, so it is replaced without being
                    // written.
                    frame = g.grabSamples()
                    continue
                }

                frame.samples?.takeIf { it.isNotEmpty() }?.let { planes ->
                    sl.write(interleave(planes, channels), 0, frameByteCount(planes, channels))
                }
                _state.value = _state.value.copy(positionMs = g.timestamp / 1000)
                frame = g.grabSamples()
            }
            // Drain only on a natural end, so the tail is heard. A stop must not wait for queued
            // audio.
            if (!stopRequested) sl.drain()
        } catch (t: Throwable) {
            System.err.println("[Voice] play FAILED msgId=${messageId.take(8)}: ${t.message}")
        } finally {
            runCatching { line?.stop(); line?.close() }
            runCatching { grabber?.stop(); grabber?.release() }
            // Delete the file if it lives in the system temp dir.
            runCatching {
                // Only files under the system temp dir are deleted. Files elsewhere are left in
                // place.
                if (file.path.startsWith(System.getProperty("java.io.tmpdir"))) file.delete()
            }
            // Clear the state only if this thread still plays the current track. A newer start(),
            // even of the same message, may already own the state. No lock: stop and start hold it
            // while they wait for this thread to end.
            if (worker === Thread.currentThread()) _state.value = State()
        }
    }

    /** Number of 16-bit samples FFmpeg returned for this frame (all channels combined). */
    private fun frameShortCount(samples: Array<Buffer>, channels: Int): Int {
        val first = samples[0] as? ShortBuffer ?: return 0
        // Planar audio has one buffer per channel, so the total is one plane's length times
        // channels. A single packed buffer already holds every channel. For example, two planes of
        // 1024 give 2048 samples.
        return if (samples.size >= channels) first.limit() * channels else first.limit()
    }

    private fun frameByteCount(samples: Array<Buffer>, channels: Int): Int =
        frameShortCount(samples, channels) * 2

    /** Interleave a frame's PCM planes into little-endian 16-bit bytes for the SourceDataLine. */
    private fun interleave(samples: Array<Buffer>, channels: Int): ByteArray {
        // Multi-plane input is interleaved sample by sample. Anything else is treated as one
        // packed buffer and copied as is.
        val planar = samples.size >= channels && channels > 1
        return if (planar) {
            val planes = Array(channels) { samples[it] as ShortBuffer }
            val n = planes[0].limit()
            ByteArray(n * channels * 2).also { out ->
                var o = 0
                for (i in 0 until n) for (ch in 0 until channels) {
                    // Low byte first, to match the little-endian 16-bit format the line was opened
                    // with.
                    val s = planes[ch][i].toInt(); out[o++] = (s and 0xff).toByte(); out[o++] = (s shr 8 and 0xff).toByte()
                }
            }
        } else {
            val buf = samples[0] as ShortBuffer
            val n = buf.limit()
            ByteArray(n * 2).also { out ->
                var o = 0
                for (i in 0 until n) {
                    val s = buf[i].toInt(); out[o++] = (s and 0xff).toByte(); out[o++] = (s shr 8 and 0xff).toByte()
                }
            }
        }
    }
}
