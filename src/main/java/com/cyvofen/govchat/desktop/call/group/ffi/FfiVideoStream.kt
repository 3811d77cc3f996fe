/*
 * Receives the frames of one remote video track over the FFI client and hands each one to onFrame
 * as a packed BGRA array. start asks FFI for a native BGRA stream with normalized stride and then
 * registers a listener on the shared FFI event flow. onEvent keeps only frame events for this
 * stream's handle, copies the pixels and drops each frame buffer handle. stop unregisters the
 * listener and then drops the stream handle.
 */
package com.cyvofen.govchat.desktop.call.group.ffi

import com.sun.jna.Pointer
import livekit.proto.Ffi
import livekit.proto.VideoFrame
import java.util.concurrent.atomic.AtomicBoolean

/** Lit les trames distantes d'une piste video (BGRA) via FFI. */
class FfiVideoStream(
    private val trackHandle: Long,
    private val onFrame: (bgra: ByteArray, width: Int, height: Int, rotationDegrees: Int) -> Unit,
) {
    private val running = AtomicBoolean(false)
    /**
     * Set before the listener is added, so events are matched against the right handle from the
     * first one on.
     */
    @Volatile private var streamHandle: Long = 0L
    /**
     * Limits the size log to the first valid frame.
     */
    @Volatile private var logged = false

    /**
     * Held in a field so removeListener gets the same function instance that addListener
     * registered.
     */
    private val listener: (Ffi.FfiEvent) -> Unit = { ev -> onEvent(ev) }

    fun start() {
        if (!running.compareAndSet(false, true)) return
        val res = FfiClient.request(
            Ffi.FfiRequest.newBuilder().setNewVideoStream(
                VideoFrame.NewVideoStreamRequest.newBuilder()
                    .setTrackHandle(trackHandle)
                    .setType(VideoFrame.VideoStreamType.VIDEO_STREAM_NATIVE)
                    .setFormat(VideoFrame.VideoBufferType.BGRA)
                    .setNormalizeStride(true),
            ).build(),
        )
        streamHandle = res.newVideoStream.stream.handle.id
        FfiClient.addListener(listener)
        println("[GroupCall] video stream track=$trackHandle stream=$streamHandle")
    }

    private fun onEvent(ev: Ffi.FfiEvent) {
        if (!ev.hasVideoStreamEvent()) return
        val vse = ev.videoStreamEvent
        // Events for other streams and non-frame events are skipped without dropping anything.
        if (vse.streamHandle != streamHandle || !vse.hasFrameReceived()) return
        val buf = vse.frameReceived.buffer
        val info = buf.info
        val w = info.width
        val h = info.height
        if (w > 0 && h > 0) {
            if (!logged) {
                logged = true
                println("[GroupCall] video frame ${w}x$h stride=${info.stride}")
            }
            runCatching {
                // Reads exactly w*4 bytes per row, which relies on the stride being normalized in
                // start; for 640x480 that is 1,228,800 bytes, and a failed read or callback only
                // loses this frame.
                val bytes = Pointer(info.dataPtr).getByteArray(0, w * h * 4)
                onFrame(bytes, w, h, rotationDegrees(vse.frameReceived.rotation))
            }
        }
        // Every received frame buffer handle is dropped, including frames with zero size and
        // frames whose callback failed.
        FfiClient.dropHandle(buf.handle.id)
    }

    /**
     * Unknown values map to 0, the inverse of the publisher's mapping.
     */
    private fun rotationDegrees(r: VideoFrame.VideoRotation): Int = when (r) {
        VideoFrame.VideoRotation.VIDEO_ROTATION_90 -> 90
        VideoFrame.VideoRotation.VIDEO_ROTATION_180 -> 180
        VideoFrame.VideoRotation.VIDEO_ROTATION_270 -> 270
        else -> 0
    }

    fun stop() {
        // The listener is removed first so no event is handled against a dropped stream handle.
        if (!running.compareAndSet(true, false)) return
        FfiClient.removeListener(listener)
        if (streamHandle != 0L) {
            FfiClient.dropHandle(streamHandle)
            streamHandle = 0L
        }
    }
}
