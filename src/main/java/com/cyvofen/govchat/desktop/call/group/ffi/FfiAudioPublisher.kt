/*
 * Publishes the microphone. start creates a native 48 kHz mono source with a 1000 ms queue, then a
 * track on it, publishes that track for the given local participant and starts a daemon capture
 * thread. The thread reads 960-byte blocks from the mic. It copies each block into one reused
 * native buffer and sends its pointer in a capture-frame request. The handles are shared with
 * setMuted and stop. Any exception in start calls stop, which ends capture, closes the mic and
 * drops both handles.
 */
package com.cyvofen.govchat.desktop.call.group.ffi

import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.TargetDataLine
import kotlin.concurrent.thread
import livekit.proto.AudioFrame
import livekit.proto.Ffi
import livekit.proto.Room
import livekit.proto.Track

/** Capture le micro et le publie comme piste locale via le FFI LiveKit. */
class FfiAudioPublisher {
    private val running = AtomicBoolean(false)

    @Volatile private var captureThread: Thread? = null
    @Volatile private var line: TargetDataLine? = null
    @Volatile private var trackHandle: Long = 0
    @Volatile private var sourceHandle: Long = 0

    /**
     * Before start, or after stop, trackHandle is 0 and muteLocalTrack returns without a request.
     */
    fun setMuted(muted: Boolean) = muteLocalTrack(trackHandle, muted)

    fun start(localParticipantHandle: Long) {
        if (!running.compareAndSet(false, true)) return
        try {
            val sourceHandle = FfiClient.request(
                Ffi.FfiRequest.newBuilder().setNewAudioSource(
                    AudioFrame.NewAudioSourceRequest.newBuilder()
                        .setType(AudioFrame.AudioSourceType.AUDIO_SOURCE_NATIVE)
                        .setSampleRate(48000)
                        .setNumChannels(1)
                        .setQueueSizeMs(1000),
                ).build(),
            ).newAudioSource.source.handle.id
            // Stored before the track is created, so if a later step throws, stop can still drop
            // the source.
            this.sourceHandle = sourceHandle

            val newTrackHandle = FfiClient.request(
                Ffi.FfiRequest.newBuilder().setCreateAudioTrack(
                    Track.CreateAudioTrackRequest.newBuilder().setName("microphone").setSourceHandle(sourceHandle),
                ).build(),
            ).createAudioTrack.track.handle.id
            trackHandle = newTrackHandle

            FfiClient.request(
                Ffi.FfiRequest.newBuilder().setPublishTrack(
                    Room.PublishTrackRequest.newBuilder()
                        .setLocalParticipantHandle(localParticipantHandle)
                        .setTrackHandle(newTrackHandle)
                        .setOptions(
                            Room.TrackPublishOptions.newBuilder().setSource(Track.TrackSource.SOURCE_MICROPHONE),
                        ),
                ).build(),
            )
            println("[GroupCall] mic publie source=$sourceHandle track=$newTrackHandle")

            // The loop gets the local handle, so it keeps the value even after stop zeroes the
            // field.
            captureThread = thread(isDaemon = true, name = "group-mic-capture") { captureLoop(sourceHandle) }
        } catch (e: Exception) {
            println("[GroupCall] echec publication mic: ${e.message}")
            // Releases the source and track already created.
            stop()
        }
    }

    private fun captureLoop(sourceHandle: Long) {
        val fmt = pcmFormat()
        val mic = runCatching { AudioSystem.getTargetDataLine(fmt) }.getOrNull()
        if (mic == null) {
            println("[GroupCall] aucun micro disponible")
            return
        }
        line = mic
        // 960 bytes is 480 samples × 2 bytes: 10 ms of 16-bit mono at 48 kHz, matching
        // setSamplesPerChannel(480) below.
        val buffer = ByteArray(960)
        try {
            mic.open(fmt)
            mic.start()
            // Buffer natif réutilisé pour chaque frame envoyée.
            val nativeBuf = Memory(960L)
            val nativePtr = Pointer.nativeValue(nativeBuf)
            while (running.get()) {
                var off = 0
                // read can return fewer bytes than asked, so this keeps reading until the block is
                // full or read returns nothing.
                while (off < 960) {
                    val n = mic.read(buffer, off, 960 - off)
                    if (n <= 0) break
                    off += n
                }
                // A partial block is never sent; the next pass starts over at offset 0 while
                // running is still true.
                if (off < 960) continue
                // The bytes are copied into native memory because the request carries only the
                // pointer, not the data.
                nativeBuf.write(0, buffer, 0, 960)
                // A failed capture request loses only that frame; the loop goes on.
                runCatching {
                    FfiClient.request(
                        Ffi.FfiRequest.newBuilder().setCaptureAudioFrame(
                            AudioFrame.CaptureAudioFrameRequest.newBuilder()
                                .setSourceHandle(sourceHandle)
                                .setBuffer(
                                    AudioFrame.AudioFrameBufferInfo.newBuilder()
                                        .setDataPtr(nativePtr)
                                        .setNumChannels(1)
                                        .setSampleRate(48000)
                                        .setSamplesPerChannel(480),
                                ),
                        ).build(),
                    )
                }
            }
        } catch (_: Throwable) {
            // L'erreur n'est pas propagée : la capture s'arrête simplement.
        }
        // Also reached after an error, so the mic line is closed on both paths.
        runCatching {
            mic.stop()
            mic.close()
        }
    }

    fun stop() {
        // With running false the loop exits after its current block. Stopping and closing the line
        // below makes a blocked read return early.
        running.set(false)
        captureThread = null
        runCatching {
            line?.stop()
            line?.close()
        }
        line = null
        // The track and its source are released; a later start creates new ones.
        for (h in listOf(trackHandle, sourceHandle)) if (h != 0L) FfiClient.dropHandle(h)
        trackHandle = 0
        sourceHandle = 0
    }
}
