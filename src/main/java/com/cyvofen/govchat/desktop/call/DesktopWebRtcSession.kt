/*
 * Runs one WebRTC peer connection for a desktop call and sends the local SDP to the caller once,
 * complete with gathered candidates, instead of sending individual ICE candidates. Every
 * connection operation is queued on one daemon executor, and any task that runs after close is
 * dropped. Either the gathering-complete callback or a polling thread sends the local SDP,
 * whichever reaches maybeSendLocalSdp first under sdpLock. Remote candidates are held until a
 * remote description is applied. Each renegotiation path clears the sent state and sets
 * renegotiating, so the next SDP sent carries the renegotiate flag.
 */
package com.cyvofen.govchat.desktop.call

import com.cyvofen.govchat.desktop.i18n.S
import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCRtpTransceiver
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.MediaDevices
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrack
import dev.onvoid.webrtc.media.audio.AudioTrackSource
import dev.onvoid.webrtc.media.video.VideoCaptureCapability
import dev.onvoid.webrtc.media.video.VideoDevice
import dev.onvoid.webrtc.media.video.VideoDeviceSource
import dev.onvoid.webrtc.media.video.VideoTrack
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 단일 PeerConnection을 관리하는 데스크톱 WebRTC 통화 세션.
 * 로컬 SDP는 ICE gathering 완료(또는 제한 시간 경과) 후 onLocalSdp로 한 번에 전달된다.
 */
class DesktopWebRtcSession(
    private val iceServers: List<RTCIceServer>,
    private val isVideo: Boolean,
    @Volatile var onLocalSdp: (type: String, sdp: String, renegotiate: Boolean) -> Unit,
    @Volatile var onConnectionState: (RTCPeerConnectionState) -> Unit,
    internal val onError: (String) -> Unit,
    private val onLocalVideoTrack: (VideoTrack) -> Unit = {},
    private val onRemoteVideoTrack: (VideoTrack) -> Unit = {},
    /** false면 로컬 오디오/비디오 트랙 없이 PeerConnection만 생성 */
    private val withLocalMedia: Boolean = true,
    /** true면 startOutgoing의 offer도 재협상으로 표시 */
    private val markOffersAsRenegotiation: Boolean = false
) {
    companion object {
        /** 모든 세션이 공유하는 PeerConnectionFactory (최초 사용 시 생성) */
        @Volatile
        private var factory: PeerConnectionFactory? = null
        /**
         * Synchronized so that two sessions starting at the same time still create a single
         * factory. This class never disposes the factory.
         */
        @Synchronized
        internal fun sharedFactory(): PeerConnectionFactory {
            return factory ?: PeerConnectionFactory().also { factory = it }
        }
        /** ICE gathering 최대 대기 시간 */
        private const val GATHER_MAX_MS = 3000L
        /** 로컬 SDP 폴링 간격 */
        private const val POLL_INTERVAL_MS = 150L
    }

    // Created lazily by ensurePeerConnection and cleared only by the cleanup task in close. A null
    // value makes most operations return without doing anything.
    private var pc: RTCPeerConnection? = null
    private var audioSource: AudioTrackSource? = null
    private var audioTrack: AudioTrack? = null
    private var videoSource: VideoDeviceSource? = null
    private var videoTrack: VideoTrack? = null
    // Set by onRemoteDescriptionApplied and never reset, so once any remote description is
    // applied, later candidates are added directly.
    @Volatile private var remoteDescSet = false
    @Volatile private var closed = false

    // 로컬 SDP 전송 상태. sdpLock으로 보호한다.
    private val sdpLock = Any()
    // While this is null, maybeSendLocalSdp sends nothing. applyLocalDescription fills it in
    // before the description is set.
    @Volatile private var localSdpType: String? = null
    @Volatile private var localSdpSent = false
    /** 다음에 전송할 로컬 SDP가 재협상용이면 true */
    @Volatile private var renegotiating = false
    // Holds candidates that arrive before the remote description. They are drained in arrival
    // order by onRemoteDescriptionApplied and discarded by close.
    private val pendingRemoteIce = ConcurrentLinkedQueue<RTCIceCandidate>()

    // PeerConnection 조작을 직렬화하는 단일 데몬 스레드.
    private val ops: java.util.concurrent.ExecutorService =
        java.util.concurrent.Executors.newSingleThreadExecutor { r ->
            Thread(r, "webrtc-ops").apply { isDaemon = true }
        }
    internal fun onOps(task: () -> Unit) {
        // runCatching swallows the rejection once the executor is shut down. The closed check at
        // run time drops tasks that were queued before close.
        runCatching { ops.execute { if (!closed) task() } }
    }

    private fun ensurePeerConnection() {
        // Idempotent: repeated start calls reuse the existing connection.
        if (pc != null || closed) return
        val f = sharedFactory()
        val cfg = RTCConfiguration().apply { this.iceServers = ArrayList(this@DesktopWebRtcSession.iceServers) }
        pc = f.createPeerConnection(cfg, object : PeerConnectionObserver {
            // 개별 후보는 보내지 않고, gathering 완료 후 localDescription 전체를 전송한다.
            override fun onIceCandidate(candidate: RTCIceCandidate?) {}
            override fun onIceGatheringChange(state: RTCIceGatheringState?) {
                // One of the two routes that send the local SDP; the other is the poller.
                if (state == RTCIceGatheringState.COMPLETE && !closed) maybeSendLocalSdp()
            }
            override fun onConnectionChange(state: RTCPeerConnectionState?) {
                if (state != null && !closed) onConnectionState(state)
            }
            override fun onTrack(transceiver: RTCRtpTransceiver?) {
                val track = transceiver?.receiver?.track
                if (track is VideoTrack && !closed) onRemoteVideoTrack(track)
            }
        })
        // Without local media only the connection is created; doAttachLocalMedia can add the
        // tracks later.
        if (withLocalMedia) {
            val audioSrc = f.createAudioSource(AudioOptions())
            val aTrack = f.createAudioTrack("audio0", audioSrc)
            pc?.addTrack(aTrack, listOf("stream0"))
            audioSource = audioSrc
            audioTrack = aTrack
            if (isVideo) startCamera(f)
        }
    }

    /** 로컬 미디어 트랙을 부착한다 (아직 없을 때만). */
    fun attachLocalMedia() = onOps { doAttachLocalMedia() }

    /** 로컬 미디어를 부착한 뒤 재협상 offer를 생성한다. */
    fun renegotiateWithLocalMedia() = onOps {
        val p = pc ?: return@onOps
        doAttachLocalMedia()
        renegotiating = true
        // Clears the flag under the lock so the SDP already sent does not block the new offer, and
        // so the old type is not sent against the new description.
        synchronized(sdpLock) { localSdpSent = false; localSdpType = null }
        p.createOffer(RTCOfferOptions(), RenegotiateWithLocalMediaObserver(this))
    }

    private fun doAttachLocalMedia() {
        // The audio track acts as the marker that local media is attached, so a second call does
        // nothing. Video starts only if no track exists yet.
        if (audioTrack != null) return
        val f = sharedFactory()
        val audioSrc = f.createAudioSource(AudioOptions())
        val aTrack = f.createAudioTrack("audio0", audioSrc)
        pc?.addTrack(aTrack, listOf("stream0"))
        audioSource = audioSrc; audioTrack = aTrack
        if (isVideo && videoTrack == null) startCamera(f)
    }

    fun startOutgoing() = onOps {
        ensurePeerConnection(); val p = pc ?: return@onOps
        // The flag is only raised here; maybeSendLocalSdp reads it and clears it when it sends.
        if (markOffersAsRenegotiation) renegotiating = true
        p.createOffer(RTCOfferOptions(), StartOutgoingObserver(this))
    }
    fun startIncoming(remoteOfferSdp: String) = onOps {
        ensurePeerConnection(); val p = pc ?: return@onOps
        p.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, remoteOfferSdp), StartIncomingObserver(this))
    }
    fun acceptRemoteAnswer(sdp: String) = onOps {
        val p = pc ?: return@onOps
        p.setRemoteDescription(RTCSessionDescription(RTCSdpType.ANSWER, sdp), AcceptRemoteAnswerObserver(this))
    }
    /** 원격 ICE 후보를 추가한다. 원격 SDP 적용 전이면 큐에 보관한다. */
    fun addRemoteIce(sdpMid: String?, sdpMLineIndex: Int, sdp: String) {
        // Early exit for a closed session; onOps checks closed again when the task runs.
        if (closed) return
        val cand = RTCIceCandidate(sdpMid, sdpMLineIndex, sdp)
        onOps {
            // Both branches run on the ops thread, so checking the flag and queueing happen in a
            // consistent order.
            if (remoteDescSet) pc?.addIceCandidate(cand)
            else pendingRemoteIce.add(cand)
        }
    }

    fun setMicEnabled(enabled: Boolean) = onOps {
        // Does nothing if no audio track is attached yet.
        runCatching { audioTrack?.setEnabled(enabled) }
    }

    fun setCameraEnabled(enabled: Boolean) = onOps {
        runCatching { videoTrack?.setEnabled(enabled) }
    }

    /**
     * 카메라를 켜고(없으면 시작) 재협상 offer를 생성한다.
     */
    fun enableLocalVideo() = onOps {
        val p = pc ?: return@onOps
        // startCamera may fail and leave videoTrack null. In that case enabling is a no-op, but
        // the offer is still created.
        if (videoTrack == null) startCamera(sharedFactory())
        runCatching { videoTrack?.setEnabled(true) }
        renegotiating = true
        synchronized(sdpLock) { localSdpSent = false; localSdpType = null }
        p.createOffer(RTCOfferOptions(), EnableLocalVideoOfferObserver(this))
    }

    /**
     * 원격에서 온 재협상 offer를 적용한다.
     */
    fun applyRenegotiationOffer(sdp: String) = onOps {
        val p = pc ?: return@onOps
        // Marks the answer that follows as a renegotiation and resets the send state before
        // applying the new remote offer.
        renegotiating = true
        synchronized(sdpLock) { localSdpSent = false; localSdpType = null }
        p.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, sdp), ApplyRenegotiationOfferObserver(this))
    }

    private fun startCamera(factory: PeerConnectionFactory) {
        try {
            val devices = MediaDevices.getVideoCaptureDevices()
            if (devices.isEmpty()) {
                onError(S.call_error_no_camera); return
            }
            // Always uses the first capture device that is listed.
            val dev = devices.first()
            val src = VideoDeviceSource().apply {
                setVideoCaptureDevice(dev)
                val cap = pickCapability(dev)
                // With no usable capability, the source keeps its default capture settings.
                if (cap != null) setVideoCaptureCapability(cap)
                start()
            }
            val track = factory.createVideoTrack("video0", src)
            pc?.addTrack(track, listOf("stream0"))
            videoSource = src; videoTrack = track
            // Any exception while opening the camera is reported through onError instead of being
            // thrown.
            if (!closed) onLocalVideoTrack(track)
        } catch (e: Exception) { onError("camera: ${e.message}") }
    }

    /** 1280x720 이하 중 해상도×프레임레이트(최대 30)가 가장 큰 것, 없으면 해상도가 가장 작은 것을 고른다. */
    private fun pickCapability(device: VideoDevice): VideoCaptureCapability? {
        // Example: for 1920x1080@30, 1280x720@30 and 640x480@60, the first is filtered out. The
        // scores are 1280*720*30 = 27,648,000 and 640*480*30 (60 capped to 30) = 9,216,000, so
        // 1280x720 wins. If every mode is larger than 1280x720, the one with the fewest pixels is
        // chosen.
        val caps = runCatching { MediaDevices.getVideoCaptureCapabilities(device) }.getOrNull() ?: return null
        if (caps.isEmpty()) return null
        return caps.asSequence()
            .filter { it.width in 1..1280 && it.height in 1..720 }
            .maxByOrNull { it.width.toLong() * it.height * it.frameRate.coerceAtMost(30) }
            ?: caps.minByOrNull { it.width.toLong() * it.height }
    }

    fun close() {
        // closed is volatile but not atomic, so only a sequential second call is guaranteed to be
        // ignored.
        if (closed) return
        closed = true
        // ops 스레드에서 대기 중인 후보를 비우고 모든 자원을 해제한 뒤 executor를 종료한다.
        runCatching {
            // Submitted directly rather than through onOps, because onOps would now skip it. It
            // runs after earlier queued tasks, and those skip themselves.
            ops.execute {
                pendingRemoteIce.clear()
                // Each release step has its own runCatching, so one failure does not prevent the
                // rest from being freed.
                runCatching { pc?.close() }
                runCatching { audioTrack?.dispose() }
                runCatching { videoTrack?.dispose() }
                runCatching { videoSource?.stop() }
                runCatching { videoSource?.dispose() }
                pc = null; audioTrack = null; audioSource = null
                videoTrack = null; videoSource = null
            }
            // shutdown still lets this cleanup task run; afterwards onOps rejects new tasks
            // silently.
            ops.shutdown()
        }
    }

    internal fun createAnswer() {
        val p = pc ?: return
        if (closed) return
        p.createAnswer(RTCAnswerOptions(),
            object : CreateSessionDescriptionObserver {
                override fun onSuccess(description: RTCSessionDescription?) {
                    if (description == null) { onError("answer SDP null"); return }
                    // The answer goes through applyLocalDescription, which queues setting it on
                    // the ops thread.
                    applyLocalDescription(description, "ANSWER")
                }
                override fun onFailure(error: String?) { onError("createAnswer: $error") }
            })
    }

    /** 원격 SDP 적용 후 보류 중이던 ICE 후보를 추가한다. */
    internal fun onRemoteDescriptionApplied() {
        // Set before draining so that candidates arriving from now on are added directly instead
        // of queued.
        remoteDescSet = true
        while (true) {
            val c = pendingRemoteIce.poll() ?: break
            // A candidate that is rejected is skipped, and draining continues with the next one.
            runCatching { pc?.addIceCandidate(c) }
        }
    }

    /**
     * 로컬 SDP를 적용하고, 전송 시점을 잡기 위한 폴러를 시작한다.
     */
    internal fun applyLocalDescription(desc: RTCSessionDescription, type: String) = onOps {
        val p = pc ?: return@onOps
        localSdpType = type
        // The poller starts once the description is set (ApplyLocalDescriptionObserver): until
        // then localDescription may still be the previous one.
        p.setLocalDescription(desc, ApplyLocalDescriptionObserver(this@DesktopWebRtcSession, type))
    }

    /**
     * 로컬 SDP를 한 번만 전송한다. gathering 콜백과 폴러 중 먼저 호출한 쪽이 보낸다.
     */
    private fun maybeSendLocalSdp() {
        synchronized(sdpLock) {
            // The lock plus localSdpSent guarantee a single send per description, even when the
            // callback and the poller race.
            if (localSdpSent || closed) return
            val type = localSdpType ?: return
            val desc = pc?.localDescription ?: return
            localSdpSent = true
            val renego = renegotiating
            // Read and cleared together, so the flag applies to exactly one sent SDP.
            renegotiating = false
            onLocalSdp(type, desc.sdp, renego)
        }
    }

    /** gathering이 완료되거나 GATHER_MAX_MS가 지나면 로컬 SDP를 전송한다. */
    internal fun startLocalSdpPoller() {
        // The poller keeps its own reference to this connection, and it stops once the session is
        // closed or the SDP has been sent.
        val p = pc ?: return
        kotlin.concurrent.thread(isDaemon = true, name = "ice-gather-poll") {
            val deadline = System.currentTimeMillis() + GATHER_MAX_MS
            while (!closed && !localSdpSent) {
                // Any exception counts as not gathered or not ready for this round.
                val gathered = runCatching { p.iceGatheringState }.getOrNull() == RTCIceGatheringState.COMPLETE
                val descReady = runCatching { p.localDescription }.getOrNull() != null
                // Example: the description is ready at 200 ms but gathering never completes. The
                // SDP is then sent at the first check at or after 3000 ms, which can be up to
                // about 150 ms later. If no description ever appears, polling continues past the
                // deadline.
                if (descReady && (gathered || System.currentTimeMillis() >= deadline)) {
                    maybeSendLocalSdp(); break
                }
                Thread.sleep(POLL_INTERVAL_MS)
            }
        }
    }
}
