/*
 * Records microphone audio to a temporary M4A file and publishes live progress. start opens a 44.1
 * kHz, 16-bit, mono capture line and an AAC encoder, then launches a daemon worker thread. For
 * each chunk it reads, the worker turns the bytes into samples, encodes them, stores the chunk's
 * peak and pushes the elapsed time and a rolling set of levels into state. stopAndGet or cancel
 * clears the recording flag so the worker loop exits, waits up to one second for the thread, and
 * releases the encoder and line; stopAndGet returns the file with a waveform, while cancel deletes
 * it.
 */
package com.cyvofen.govchat.desktop.chat

import java.io.File
import java.nio.ShortBuffer
import java.util.UUID

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.TargetDataLine

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.bytedeco.ffmpeg.global.avcodec
import org.bytedeco.ffmpeg.global.avutil
import org.bytedeco.javacv.FFmpegFrameRecorder

/**
 * Enregistreur de notes vocales poste-de-travail : capture le
 * micro (javax.sound) et encode en AAC dans un conteneur M4A (ffmpeg via
 * javacv), avec décompte et niveaux en direct pour le visualiseur de la barre.
 */
object DesktopVoiceRecorder {

    /**
     * levels keeps at most the latest 40 chunk peaks, each scaled to 0..100, and elapsedMs counts
     * from startNs.
     */
    data class State(
        val isRecording: Boolean = false,
        val elapsedMs: Long = 0,
        val levels: List<Int> = emptyList(), // 0..100, défilants
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    private const val SAMPLE_RATE = 44100
    private const val CHANNELS = 1

    /**
     * Volatile because the worker thread polls this flag in its loop while stopAndGet or cancel
     * clears it from another thread.
     */
    @Volatile private var recording = false
    private var worker: Thread? = null
    private var line: TargetDataLine? = null
    private var recorder: FFmpegFrameRecorder? = null
    private var outFile: File? = null
    /**
     * Holds one peak per chunk read. A full 4096-byte buffer is 2048 samples, about 46 ms at 44100
     * Hz.
     */
    private val amps = mutableListOf<Int>() // amplitudes pic par tranche capturée
    @Volatile private var startNs = 0L
    private val lock = Any()

    fun isRecording() = recording

    /** Démarre la capture. Renvoie true si l'enregistrement a réellement commencé. */
    fun start(): Boolean = synchronized(lock) {
        // A second start while a session is running leaves that session untouched and reports
        // false.
        if (recording) return false
        return try {
            // ffmpeg ne sert que d'encodeur AAC : on ne garde que ses erreurs
            // pour éviter que ses journaux internes inondent la sortie.
            avutil.av_log_set_level(avutil.AV_LOG_ERROR)
            // Signed little-endian samples, which is the byte order the worker decodes.
            val fmt = AudioFormat(SAMPLE_RATE.toFloat(), 16, CHANNELS, true, false)
            val info = DataLine.Info(TargetDataLine::class.java, fmt)
            if (!AudioSystem.isLineSupported(info)) {
                System.err.println("[Voice] REC: aucune ligne micro disponible")
                return false
            }
            // Held at once, so a failure further on still finds the line to close.
            val l = (AudioSystem.getLine(info) as TargetDataLine).also { line = it }
            l.open(fmt)
            l.start()

            val f = File(System.getProperty("java.io.tmpdir"), "cyvofen_voice_${UUID.randomUUID()}.m4a")
            val rec = FFmpegFrameRecorder(f, CHANNELS)
            rec.format = "mp4"
            rec.audioCodec = avcodec.AV_CODEC_ID_AAC
            rec.sampleRate = SAMPLE_RATE
            rec.audioChannels = CHANNELS
            rec.start()

            line = l; recorder = rec; outFile = f
            amps.clear(); recording = true; startNs = System.nanoTime()
            _state.value = State(isRecording = true, elapsedMs = 0, levels = emptyList())

            // Only the worker thread uses this deque, so it needs no lock.
            val live = ArrayDeque<Int>()
            worker = Thread({
                val buf = ByteArray(4096)
                try {
                    while (recording) {
                        val n = l.read(buf, 0, buf.size)
                        if (n <= 0) continue
                        // An odd trailing byte is dropped by the integer division.
                        val shorts = ShortArray(n / 2)
                        var peak = 0
                        for (i in shorts.indices) {
                            // The low byte comes first. For example, bytes 0x34 and 0x12 give
                            // 0x1234, which is 4660.
                            val s = ((buf[2 * i + 1].toInt() and 0xff) shl 8 or (buf[2 * i].toInt() and 0xff)).toShort()
                            shorts[i] = s
                            // The absolute value of -32768 is 32768, which is above
                            // Short.MAX_VALUE; the clamp to 0..100 below absorbs it.
                            val a = kotlin.math.abs(s.toInt()); if (a > peak) peak = a
                        }
                        rec.recordSamples(SAMPLE_RATE, CHANNELS, ShortBuffer.wrap(shorts))
                        synchronized(amps) { amps.add(peak) }
                        // Visualiseur en direct : niveau normalisé défilant
                        live.addLast((peak.toLong() * 100 / Short.MAX_VALUE).toInt().coerceIn(0, 100))
                        if (live.size > 40) live.removeFirst()
                        _state.value = _state.value.copy(
                            elapsedMs = (System.nanoTime() - startNs) / 1_000_000,
                            levels = live.toList(),
                        )
                    }
                } catch (t: Throwable) {
                    // An error ends the loop but leaves recording true, so stopAndGet or cancel
                    // still runs its full teardown.
                    System.err.println("[Voice] REC capture FAILED: ${t.message}")
                }
            }, "voice-recorder").apply { isDaemon = true; start() }
            true
        } catch (t: Throwable) {
            System.err.println("[Voice] REC start FAILED: ${t.message}")
            // Closes a line already opened before the failure, then releases state.
            runCatching { line?.stop(); line?.close() }
            // cleanup clears the fields, the flag and the published state after the line has been
            // closed.
            cleanup(); false
        }
    }

    fun stopAndGet(): VoiceRecording? = synchronized(lock) {
        if (!recording) return null
        recording = false
        runCatching { worker?.join(1000) }
        // The duration is taken after the join, so it includes the time spent waiting for the
        // worker.
        val durMs = (System.nanoTime() - startNs) / 1_000_000
        val result = runCatching {
            // The line is closed even when the encoder fails to stop.
            try { recorder?.stop(); recorder?.release() } finally { line?.stop(); line?.close() }
            outFile?.let { VoiceRecording(it, durMs, downsample(amps, 50)) }
        }.onFailure { System.err.println("[Voice] REC stop FAILED: ${it.message}") }.getOrNull()
        // The fields are reset whether or not encoding finished, so a failed stop still allows a
        // new start.
        line = null; recorder = null; outFile = null; amps.clear()
        _state.value = State()
        result
    }

    fun cancel(): Unit = synchronized(lock) {
        // cancel returns early only when there is neither an active session nor a held encoder.
        if (!recording && recorder == null) return
        recording = false
        runCatching { worker?.join(1000) }
        runCatching { recorder?.stop(); recorder?.release() }
        runCatching { line?.stop(); line?.close() }
        // The partially written file is discarded rather than returned.
        outFile?.let { runCatching { it.delete() } }
        cleanup()
    }

    private fun cleanup() {
        line = null; recorder = null; outFile = null; recording = false; amps.clear()
        _state.value = State()
    }

    /** Réduit l'historique d'amplitudes à [bars] barres normalisées 0..100 pour la bulle. */
    private fun downsample(raw: List<Int>, bars: Int): List<Int> {
        if (raw.isEmpty()) return List(bars) { 0 }
        // The floor of 1 prevents division by zero when the whole capture is silent.
        val max = (raw.maxOrNull() ?: 1).coerceAtLeast(1)
        // For example, 120 peaks into 50 bars gives a step of 2.4, so bar 1 averages indices 2 and
        // 3. With 10 peaks, the step is 0.2 and each peak fills five bars because of the from + 1
        // minimum.
        val step = raw.size.toDouble() / bars
        return List(bars) { i ->
            val from = (i * step).toInt(); val to = ((i + 1) * step).toInt().coerceAtMost(raw.size).coerceAtLeast(from + 1)
            // Each bar is scaled against the loudest chunk, so the loudest window lands near 100.
            val avg = raw.subList(from.coerceAtMost(raw.size - 1), to.coerceAtMost(raw.size)).average()
            ((avg / max) * 100).toInt().coerceIn(0, 100)
        }
    }
}
