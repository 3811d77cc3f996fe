/*
 * Publishes the first local camera into a LiveKit room over the FFI client and can pass each frame
 * it sends to a local preview callback. start creates a native 1280x720 video source, a "camera"
 * track on that source and a VP8 simulcast publication, then opens the camera and attaches a sink.
 * The sink feeds every captured frame to pushFrame, which converts it to BGRA in a reused native
 * buffer and sends it to the source handle. setMuted and stop act on the handles and objects that
 * start stored, and the running flag gates all three paths.
 */
package com.cyvofen.govchat.desktop.call.group.ffi

import com.cyvofen.govchat.desktop.call.DesktopWebRtcSession
import com.sun.jna.Memory
import com.sun.jna.Pointer
import dev.onvoid.webrtc.media.FourCC
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.video.VideoBufferConverter
import dev.onvoid.webrtc.media.video.VideoCaptureCapability
import dev.onvoid.webrtc.media.video.VideoDevice
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack
import dev.onvoid.webrtc.media.video.VideoTrackSink
import livekit.proto.Ffi
import livekit.proto.Room
import livekit.proto.Track
import livekit.proto.VideoFrame
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Publie la camera desktop (VideoDeviceSource WebRTC) dans une room LiveKit
 * via l'API FFI, et renvoie chaque trame emise a l'apercu local.
 */
class FfiVideoPublisher(
    private val onLocalFrame: ((ByteArray, Int, Int) -> Unit)? = null,
) {
    /**
     * Switched from false to true only by start and back by stop or a failed start, so neither
     * runs twice in a row; pushFrame drops frames while it is false.
     */
    private val running = AtomicBoolean(false)

    @Volatile private var deviceSource: VideoDeviceSource? = null
    @Volatile private var track: VideoTrack? = null
    @Volatile private var sink: VideoTrackSink? = null
    /**
     * Native copy of the latest BGRA frame, whose address goes to FFI; it is reallocated only when
     * the frame size changes, so bgraSize must stay in step with it.
     */
    @Volatile private var bgraMem: Memory? = null
    @Volatile private var bgraSize: Int = 0

    /**
     * 0 means no handle is held; setMuted and stop test for it before using it.
     */
    @Volatile private var trackHandle: Long = 0L
    @Volatile private var sourceHandle: Long = 0L

    /**
     * Also stops frames reaching onLocalFrame, so a muted camera shows no local preview.
     */
    @Volatile private var localMuted: Boolean = false

    /** Mute LiveKit de la piste camera. */
    fun setMuted(muted: Boolean) {
        localMuted = muted
        val h = trackHandle
        // Before start or after stop only the flag changes and no mute request is sent.
        if (h == 0L) return
        // A failed mute request is ignored and the local flag keeps the new value.
        runCatching {
            FfiClient.request(
                Ffi.FfiRequest.newBuilder().setLocalTrackMute(
                    Track.LocalTrackMuteRequest.newBuilder()
                        .setTrackHandle(h)
                        .setMute(muted)
                ).build()
            )
        }
    }

    /**
     * The FFI source, track and publication are created before the camera opens, so the first
     * captured frame already has a source handle to go to; any exception resets running so start
     * can be called again.
     */
    fun start(localParticipantHandle: Long) {
        if (!running.compareAndSet(false, true)) return
        try {
            val sourceRes = FfiClient.request(
                Ffi.FfiRequest.newBuilder().setNewVideoSource(
                    VideoFrame.NewVideoSourceRequest.newBuilder()
                        .setType(VideoFrame.VideoSourceType.VIDEO_SOURCE_NATIVE)
                        .setResolution(
                            VideoFrame.VideoSourceResolution.newBuilder()
                                .setWidth(1280)
                                .setHeight(720),
                        ),
                ).build(),
            )
            // Also kept as a local so the sink lambda captures this value rather than the field
            // that stop sets to 0.
            val sourceHandle = sourceRes.newVideoSource.source.handle.id
            this.sourceHandle = sourceHandle

            val trackRes = FfiClient.request(
                Ffi.FfiRequest.newBuilder().setCreateVideoTrack(
                    Track.CreateVideoTrackRequest.newBuilder()
                        .setName("camera")
                        .setSourceHandle(sourceHandle),
                ).build(),
            )
            val trackHandle = trackRes.createVideoTrack.track.handle.id
            this.trackHandle = trackHandle

            FfiClient.request(
                Ffi.FfiRequest.newBuilder().setPublishTrack(
                    Room.PublishTrackRequest.newBuilder()
                        .setLocalParticipantHandle(localParticipantHandle)
                        .setTrackHandle(trackHandle)
                        .setOptions(
                            Room.TrackPublishOptions.newBuilder()
                                .setSource(Track.TrackSource.SOURCE_CAMERA)
                                .setVideoCodec(VideoFrame.VideoCodec.VP8)
                                .setSimulcast(true),
                        ),
                ).build(),
            )

            val devices = MediaDevices.getVideoCaptureDevices()
            if (devices.isEmpty()) {
                println("[GroupCall] aucune camera")
                running.set(false)
                return
            }
            val device = devices.first()
            val source = VideoDeviceSource()
            source.setVideoCaptureDevice(device)
            // With no usable capability the device keeps its own default format.
            pickCapability(device)?.let { source.setVideoCaptureCapability(it) }
            source.start()

            val vt = DesktopWebRtcSession.sharedFactory().createVideoTrack("group-cam", source)
            // Called once per captured frame on the capture thread.
            val s = VideoTrackSink { frame ->
                // La copie I420 remise par webrtc-java est libérée après usage (sinon fuite par frame).
                try { pushFrame(sourceHandle, frame) } finally { frame.release() }
            }
            vt.addSink(s)

            // These fields are set only after the whole start sequence succeeded.
            deviceSource = source
            track = vt
            sink = s
            println("[GroupCall] camera publiee source=$sourceHandle track=$trackHandle")
        } catch (e: Exception) {
            println("[GroupCall] echec publication camera: ${e.message}")
            running.set(false)
        }
    }

    private fun videoRotation(degrees: Int): VideoFrame.VideoRotation = when (degrees) {
        90 -> VideoFrame.VideoRotation.VIDEO_ROTATION_90
        180 -> VideoFrame.VideoRotation.VIDEO_ROTATION_180
        270 -> VideoFrame.VideoRotation.VIDEO_ROTATION_270
        else -> VideoFrame.VideoRotation.VIDEO_ROTATION_0
    }

    /**
     * Picks the format with the largest width x height x fps (fps capped at 30) within 1280x720;
     * for example 1920x1080@30, 1280x720@30 and 640x480@60 give 1280x720, scoring 27,648,000
     * against 9,216,000. If every mode is larger, the smallest area is taken.
     */
    private fun pickCapability(device: VideoDevice): VideoCaptureCapability? {
        val caps = runCatching { MediaDevices.getVideoCaptureCapabilities(device) }
            .getOrNull() ?: emptyList()
        if (caps.isEmpty()) return null
        return caps.filter { it.width in 1..1280 && it.height in 1..720 }
            .maxByOrNull { it.width.toLong() * it.height * it.frameRate.coerceAtMost(30) }
            ?: caps.minByOrNull { it.width.toLong() * it.height }
    }

    private fun pushFrame(sourceHandle: Long, frame: dev.onvoid.webrtc.media.video.VideoFrame) {
        // Frames still arriving between stop and sink removal are dropped here.
        if (!running.get()) return
        runCatching {
            val buf = frame.buffer
            val w = buf.width
            val h = buf.height
            // This return leaves pushFrame, as runCatching is inline.
            if (w <= 0 || h <= 0) return

            // Four bytes per pixel, so 1280x720 needs 3,686,400 bytes and the stride below is
            // 5120.
            val needed = w * h * 4
            var mem = bgraMem
            if (mem == null || bgraSize != needed) {
                mem = Memory(needed.toLong())
                bgraMem = mem
                bgraSize = needed
            }
            // Conversion I420 -> BGRA (FourCC.ARGB) copiee dans le tampon natif.
            val bgra = ByteArray(needed)
            VideoBufferConverter.convertFromI420(buf, bgra, FourCC.ARGB)
            // Written into the native buffer before the request, since the request carries only
            // its address.
            mem.write(0, bgra, 0, needed)

            // The timestamp is in microseconds from the monotonic clock; any failure in this frame
            // is swallowed by runCatching, so the next frame is still tried.
            FfiClient.request(
                Ffi.FfiRequest.newBuilder().setCaptureVideoFrame(
                    VideoFrame.CaptureVideoFrameRequest.newBuilder()
                        .setSourceHandle(sourceHandle)
                        .setTimestampUs(System.nanoTime() / 1000)
                        .setRotation(videoRotation(frame.rotation))
                        .setBuffer(
                            VideoFrame.VideoBufferInfo.newBuilder()
                                .setType(VideoFrame.VideoBufferType.BGRA)
                                .setWidth(w)
                                .setHeight(h)
                                .setDataPtr(Pointer.nativeValue(mem))
                                .setStride(w * 4),
                        ),
                ).build(),
            )
            // The same BGRA array is handed to the preview only after the request returned without
            // error.
            if (!localMuted) onLocalFrame?.invoke(bgra, w, h)
        }
    }

    fun stop() {
        // Stop runs once per start. It releases the FFI track and source handles; the track is not
        // unpublished, as the room is left right after.
        if (!running.compareAndSet(true, false)) return
        // Dropping the handles also means later setMuted calls send nothing.
        for (h in listOf(trackHandle, sourceHandle)) if (h != 0L) FfiClient.dropHandle(h)
        trackHandle = 0L
        sourceHandle = 0L
        // Each release step is wrapped on its own so one failure does not skip the others.
        runCatching { sink?.let { track?.removeSink(it) } }
        runCatching { deviceSource?.stop() }
        runCatching { deviceSource?.dispose() }
        track = null
        deviceSource = null
        sink = null
        bgraMem = null
        bgraSize = 0
    }
}
