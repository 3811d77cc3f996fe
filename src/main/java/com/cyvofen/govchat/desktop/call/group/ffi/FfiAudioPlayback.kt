/*
 * Plays one remote audio track. start asks the FFI for a native audio stream on the track handle
 * and registers a listener. Each frame event for that stream is copied out of native memory into a
 * bounded queue. A daemon thread writes that queue to an output line, which is opened at the first
 * frame's rate and channel count. stop unregisters the listener, drops the stream handle, clears
 * the queue and closes the line, which ends the play loop.
 */
package com.cyvofen.govchat.desktop.call.group.ffi

import com.sun.jna.Pointer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine
import kotlin.concurrent.thread
import livekit.proto.AudioFrame
import livekit.proto.Ffi

/** Lecture d'une piste audio distante reçue via le callback FFI. */
class FfiAudioPlayback(private val trackHandle: Long) {
    private val running = AtomicBoolean(false)

    /**
     * Holds up to 50 PCM buffers; offer returns false when it is full, so a late frame is
     * discarded instead of blocking the event callback.
     */
    private val queue = ArrayBlockingQueue<ByteArray>(50)

    @Volatile private var streamHandle: Long = 0
    @Volatile private var playThread: Thread? = null
    @Volatile private var line: SourceDataLine? = null
    @Volatile private var logged = false

    private val listener: (Ffi.FfiEvent) -> Unit = { onEvent(it) }

    fun start() {
        // A second start is ignored until stop resets running.
        if (!running.compareAndSet(false, true)) return

        streamHandle = FfiClient.request(
            Ffi.FfiRequest.newBuilder().setNewAudioStream(
                AudioFrame.NewAudioStreamRequest.newBuilder()
                    .setTrackHandle(trackHandle)
                    .setType(AudioFrame.AudioStreamType.AUDIO_STREAM_NATIVE)
                    .setSampleRate(48000)
                    .setNumChannels(1),
            ).build(),
        ).newAudioStream.stream.handle.id
        FfiClient.addListener(listener)
        println("[GroupCall] playback demarre track=$trackHandle stream=$streamHandle")
    }

    private fun ensureLine(sampleRate: Int, channels: Int) {
        // Once a line is open this returns at once; if opening fails, line stays null and the next
        // frame tries again.
        if (line != null) return
        val fmt = AudioFormat(sampleRate.toFloat(), 16, channels, true, false)
        val l = runCatching { AudioSystem.getSourceDataLine(fmt).apply { open(fmt); start() } }.getOrNull()
        if (l == null) {
            println("[GroupCall] aucune sortie audio disponible")
            return
        }
        line = l
        // Un thread de lecture draine la queue vers la carte son.
        playThread = thread(isDaemon = true, name = "group-audio-play-$trackHandle") {
            // The loop ends when running turns false or when stop replaces line, since the loop
            // keeps its own reference l.
            while (running.get() && line === l) {
                // The 200 ms poll timeout lets the loop notice running turning false, or its line
                // closed by stop, even when no audio arrives.
                val pcm = runCatching { queue.poll(200, TimeUnit.MILLISECONDS) }.getOrNull() ?: continue
                runCatching { l.write(pcm, 0, pcm.size) }
            }
        }
    }

    private fun onEvent(ev: Ffi.FfiEvent) {
        if (!ev.hasAudioStreamEvent()) return
        val ase = ev.audioStreamEvent
        // Only frame-received events of this instance's own stream are handled.
        if (ase.streamHandle != streamHandle || !ase.hasFrameReceived()) return

        val frame = ase.frameReceived.frame
        val info = frame.info
        if (!logged) {
            logged = true
            println("[GroupCall] audio frame rate=${info.sampleRate} ch=${info.numChannels} spc=${info.samplesPerChannel}")
        }
        ensureLine(info.sampleRate, info.numChannels)
        // Example: 480 samples per channel × 1 channel × 2 bytes gives 960 bytes of 16-bit PCM.
        val bytes = info.samplesPerChannel * info.numChannels * 2
        if (bytes > 0) {
            runCatching { Pointer(info.dataPtr).getByteArray(0, bytes) }.getOrNull()?.let { queue.offer(it) }
        }
        // The frame handle is dropped even when nothing was copied.
        FfiClient.dropHandle(frame.handle.id)
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return
        FfiClient.removeListener(listener)
        if (streamHandle != 0L) {
            FfiClient.dropHandle(streamHandle)
            streamHandle = 0
        }
        queue.clear()
        playThread = null
        runCatching { line?.stop(); line?.close() }
        line = null
    }
}
