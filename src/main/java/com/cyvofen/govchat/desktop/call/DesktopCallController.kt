package com.cyvofen.govchat.desktop.call

import com.cyvofen.govchat.desktop.chat.ChatWebSocketClient
import com.cyvofen.govchat.desktop.net.WebRtcApi
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.media.video.VideoTrack
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Contrôleur d’appel 1‑à‑1, coordonné sur le WebSocket signalisation.
 * Machine d’état : Idle → Outgoing / Incoming → Active → Idle.
 * Thread-safe : synchronized(lock).
 */
class DesktopCallController(
    private val ws: ChatWebSocketClient,
    private val webRtcApi: WebRtcApi,
    private val resolveName: (String) -> String,
    /** Prévient les autres sessions du même compte qu'un autre appareil a décroché */
    private val broadcastCallTaken: (String) -> Unit = {},
    /** Enregistre l'appel dans les logs de la conversation */
    private val onCallEnded: (peerId: String, isVideo: Boolean, isOutgoing: Boolean, isMissed: Boolean, durationSec: Int) -> Unit = { _, _, _, _, _ -> },
    /** Vrai si un autre appel est déjà en cours (en attente ou actif) */
    private val isOtherCallActive: () -> Boolean = { false },
    /** Appelé quand un appel entrant arrive pendant qu'un autre est actif — retourne vrai si bufferisé */
    private val onIncomingWhileBusy: (senderId: String, sdp: String, isVideo: Boolean) -> Boolean = { _, _, _ -> false }
) {
    sealed interface CallState {
        data object Idle : CallState
        data class Outgoing(val peerId: String, val peerName: String, val isVideo: Boolean) : CallState
        data class Incoming(val peerId: String, val peerName: String, val isVideo: Boolean) : CallState
        data class Active(
            val peerId: String,
            val peerName: String,
            val startedAtMs: Long,
            val muted: Boolean,
            val isVideo: Boolean,
            val cameraOn: Boolean
        ) : CallState
    }

    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state.asStateFlow()

    /**
     * Notifié (sur un thread daemon) quand l’appel se termine **localement**
     * (raccrochage ou erreur ICE/WebRTC).
     */
    @Volatile
    var onTerminated: (() -> Unit)? = null

    /**
     * Notifié hors du lock quand un HANGUP arrive d'un pair qui n'est **pas**
     * l'appel en cours (ex. appel entrant d'un autre contact pendant qu'un
     * appel est actif).
     */
    @Volatile
    var onForeignHangup: ((String) -> Unit)? = null

    // --- Flux vidéo ---

    private val _localFrame = MutableStateFlow<VideoTrackRenderer.Frame?>(null)
    val localFrame: StateFlow<VideoTrackRenderer.Frame?> = _localFrame.asStateFlow()

    private val _remoteFrame = MutableStateFlow<VideoTrackRenderer.Frame?>(null)
    val remoteFrame: StateFlow<VideoTrackRenderer.Frame?> = _remoteFrame.asStateFlow()

    private var localRenderer: VideoTrackRenderer? = null
    private var remoteRenderer: VideoTrackRenderer? = null

    // --- État caméra distante ---

    private val _remoteCameraOn = MutableStateFlow(true)
    val remoteCameraOn: StateFlow<Boolean> = _remoteCameraOn.asStateFlow()

    private val lock = Any()
    private val ringer = CallRinger()

    private var session: DesktopWebRtcSession? = null
    private var peerId: String? = null
    private var incomingOfferSdp: String? = null
    private var isVideoCall = false
    private var incomingIsVideo = false
    private var cameraOn = false
    /** Vrai dès que la vidéo locale est publiée dans la session. */
    private var localVideoPublished = false
    /** Vrai si c'est nous qui avons lancé l'appel (→ Outgoing) ; faux si entrant (→ Incoming). */
    private var isOutgoingCall = false
    // --- Pré-connexion ---
    /** Vrai pendant qu'une session créée via pré-connexion négocie avant le décroché. */
    private var preNegotiating = false
    /** Identifiant du poste ayant envoyé l'OFFRE de pré-connexion. */
    private var callerDeviceId = 0

    // --- Multi-postes ---
    /**
     * Vrai si le serveur prend en charge la pré-connexion multi-appareils ;
     * sinon un seul poste est appelé.
     */
    @Volatile
    var serverCallPreconnect = false
    /**
     * Sessions sortantes vers chaque appareil du correspondant
     * (clé : identifiant du poste). Celle du poste qui décroche est adoptée dans
     * [session] ; les autres sont fermées.
     */
    private val outboundProbes = mutableMapOf<Int, DesktopWebRtcSession>()
    /** Postes ayant déjà répondu — une seule session adoptable par réponse. */
    private val answeredProbes = mutableSetOf<Int>()
    /** Vrai quand ce poste a forké sa sonnerie (une sonde par appareil du correspondant). */
    private var probeMode = false
    private var adoptedRemoteDeviceId = 0
    /** Poste dont la sonde manque et est en cours de reconstruction. */
    private var pendingAdoptDeviceId = 0

    /** Timeout sonnerie : une seule date par appel, annulée dès que le lien est établi. */
    private val ringScheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "call-ring-timeout").apply { isDaemon = true }
    }
    private var ringTimeout: ScheduledFuture<*>? = null

    /**
     * Candidats ICE reçus avant que la session existe. On les rejoue
     * dès que la session existe pour ne perdre aucun candidat.
     */
    private val bufferedRemoteIce = ConcurrentLinkedQueue<String>()

    val isBusy: Boolean get() = _state.value !is CallState.Idle

    fun isCurrentPeer(id: String): Boolean = synchronized(lock) { peerId == id && _state.value !is CallState.Idle }

    /**
     * Initie un appel sortant (audio ou vidéo). Crée la session WebRTC,
     * démarre la capture locale, puis envoie l'OFFER.
     * No-op si déjà en appel.
     */
    fun startCall(targetId: String, isVideo: Boolean = false) {
        synchronized(lock) {
            if (_state.value !is CallState.Idle) return
            reset()
            peerId = targetId
            isVideoCall = isVideo
            isOutgoingCall = true
            cameraOn = isVideo
            localVideoPublished = isVideo
            _state.value = CallState.Outgoing(targetId, resolveName(targetId), isVideo)
            armRingTimeout()
            ringer.startOutgoing()
        }
        // The device lookup and session creation run off the lock on a daemon thread, so the call
        // can be hung up meanwhile; every branch below re-checks state under the lock before
        // keeping anything.
        thread(isDaemon = true, name = "call-offer") {
            // Serveur multi-device : sonner sur tous les postes du correspondant,
            // la réponse ANSWER décidera du gagnant.
            val deviceIds = if (serverCallPreconnect) webRtcApi.deviceIds(targetId) else emptyList<Int>()
            if (deviceIds.isNotEmpty()) {
                // One probe session per callee device, built without local media and with its
                // offer flagged preconnect, so each device can negotiate transport while ringing;
                // the first device to pick up is adopted and the rest closed.
                val probes = deviceIds.associateWith { deviceId ->
                    newSession(targetId, isVideo, withLocalMedia = false, targetDeviceId = deviceId,
                        offerPreconnect = true, probe = true)
                }
                synchronized(lock) {
                    // Probes created after a hangup or a new call would leak, so they are closed
                    // here when the call is no longer ringing for this target.
                    val stillRinging = peerId == targetId && _state.value is CallState.Outgoing
                    if (!stillRinging) {
                        probes.values.forEach { runCatching { it.close() } }
                        return@thread
                    }
                    outboundProbes.putAll(probes)
                    probeMode = true
                    answeredProbes.clear()
                    adoptedRemoteDeviceId = 0
                    pendingAdoptDeviceId = 0
                }
                // Offers are sent only after the probes are registered under the lock, so an
                // ANSWER or ICE arriving right away finds its probe in outboundProbes.
                probes.values.forEach { it.startOutgoing() }
                return@thread
            }
            // Without multi-device preconnect, or when the callee lists no device, a single
            // session is made with local media and no target device.
            val s = newSession(targetId, isVideo)
            synchronized(lock) {
                // L’appel a pu être annulé pendant la création de la session.
                if (peerId != targetId || _state.value !is CallState.Outgoing) {
                    s.close()
                    return@thread
                }
                session = s
            }
            s.startOutgoing()
        }
    }

    /** Accepte l’appel entrant : crée la session WebRTC, applique l’OFFRE, envoie l’ANSWER. */
    fun accept() {
        val target: String
        val name: String
        val offer: String
        val video: Boolean
        synchronized(lock) {
            val st = _state.value as? CallState.Incoming ?: return
            offer = incomingOfferSdp ?: return
            target = st.peerId
            name = st.peerName
            video = incomingIsVideo
        }
        doAccept(target, name, offer, video)
    }

    /**
     * Coupe l'appel de l'ancien correspondant (HANGUP), puis répond à l'appelant
     * entrant. Sans `endLocal()` : l'ancien appel n'est pas journalisé.
     */
    fun acceptSwitch(senderId: String, sdp: String, isVideo: Boolean) {
        synchronized(lock) {
            val oldPeer = peerId
            if (oldPeer != null && oldPeer != senderId && _state.value !is CallState.Idle) {
                runCatching { ws.sendCallSignaling(oldPeer, "HANGUP", "") }
            }
            reset()
        }
        doAccept(senderId, resolveName(senderId), sdp, isVideo)
    }

    private fun doAccept(target: String, name: String, offer: String, isVideo: Boolean) {
        val preSession: DesktopWebRtcSession?
        val preDevice: Int
        // A session pre-negotiated during ringing is reused only when it belongs to this same
        // peer; otherwise a fresh session is built below.
        synchronized(lock) {
            // Pré-connexion déjà prête → on adopte la session existante.
            if (preNegotiating && peerId == target && session != null) {
                preSession = session
                preDevice = callerDeviceId
                // Cleared here so onPeerConnectionState stops treating the session as a silent
                // pre-negotiation and applies normal CONNECTED or FAILED handling.
                preNegotiating = false
            } else {
                preSession = null
                preDevice = 0
                // A pre-negotiation still being built is dropped: its thread closes its session,
                // and the fresh answer below is a normal one.
                preNegotiating = false
            }
            peerId = target
            incomingOfferSdp = offer
            incomingIsVideo = isVideo
            isVideoCall = isVideo
            cameraOn = isVideo
            localVideoPublished = isVideo
            isOutgoingCall = false
            // The state goes Active before any session exists, so the answer thread below checks
            // for Active, not Incoming, before adopting its session.
            _state.value = CallState.Active(target, name, System.currentTimeMillis(), false, isVideo, isVideo)
            cancelRingTimeout()
            ringer.stop()
        }
        // Dire aux autres appareils de ce compte que l'appel est décroché ici.
        broadcastCallTaken(target)
        // The pre-negotiated session already answered the offer, so only CALL_ACCEPT goes to the
        // caller's device, telling it to adopt this link, then local media is attached.
        if (preSession != null) {
            // CALL_ACCEPT est envoyé avant d'attacher les médias locaux.
            runCatching { ws.sendCallSignaling(target, "CALL_ACCEPT", "",
                recipientDeviceId = preDevice) }
            preSession.attachLocalMedia()
            return
        }
        thread(isDaemon = true, name = "call-answer") {
            val s = newSession(target, isVideo)
            synchronized(lock) {
                // The user may have hung up while the session was built; a late session is closed
                // instead of replacing a newer call.
                if (peerId != target || _state.value !is CallState.Active) {
                    s.close()
                    return@thread
                }
                session = s
            }
            s.startIncoming(offer)
            // Rejouer les candidats ICE arrivés pendant la création de la session
            // (synchronisé : évite la course avec un onRemoteIce concurrent).
            synchronized(lock) { if (session === s) drainBufferedIce(s) }
        }
    }

    fun reject() { hangup() }

    /** Termine l’appel courant (raccrochage ou annulation). Toujours notifie l’autre pair. */
    fun hangup() {
        synchronized(lock) {
            val target = peerId
            val logThis = _state.value is CallState.Active
            if (target != null && _state.value !is CallState.Idle) {
                runCatching { ws.sendCallSignaling(target, "HANGUP", "") }
            }
            endLocal(logThis)
        }
    }

    /**
     * Coupe l'appel localement sans envoyer de HANGUP ni journaliser.
     */
    fun endForUpgrade() {
        synchronized(lock) {
            if (_state.value !is CallState.Idle) endLocal()
        }
    }

    fun toggleMute() {
        synchronized(lock) {
            val st = _state.value as? CallState.Active ?: return
            val newMuted = !st.muted
            session?.setMicEnabled(!newMuted)
            _state.value = st.copy(muted = newMuted)
        }
    }

    fun toggleCamera() {
        synchronized(lock) {
            val st = _state.value as? CallState.Active ?: return
            cameraOn = !st.cameraOn
            if (cameraOn && !localVideoPublished) {
                // Première activation à la volée en appel audio :
                // la vidéo locale est ajoutée à la session.
                localVideoPublished = true
                isVideoCall = true
                session?.enableLocalVideo()
                _state.value = st.copy(isVideo = true, cameraOn = true)
            } else {
                session?.setCameraEnabled(cameraOn)
                _state.value = st.copy(cameraOn = cameraOn)
            }
            peerId?.let { runCatching { ws.sendCallSignaling(it, "CAMERA_STATE", cameraOn.toString()) } }
        }
    }

    /** Route un signal d’appel reçu. Retourne faux si le type n'est pas géré. */
    // renegotiation : OFFER de renégociation vidéo (vs appel entrant).
    fun onSignal(type: String, senderId: String, payload: String?, isVideo: Boolean,
                 renegotiation: Boolean, senderDeviceId: Int = 0,
                 preconnect: Boolean = false): Boolean {
        when (type) {
            "OFFER" -> onRemoteOffer(senderId, payload.orEmpty(), isVideo, renegotiation,
                senderDeviceId, preconnect)
            "ANSWER" -> onRemoteAnswer(senderId, payload.orEmpty(), senderDeviceId, preconnect)
            "ICE_CANDIDATE" -> onRemoteIce(senderId, payload.orEmpty(), senderDeviceId)
            "HANGUP" -> onRemoteHangup(senderId)
            "CAMERA_STATE" -> onRemoteCameraState(senderId, payload.orEmpty())
            "CALL_ACCEPT" -> onRemoteCallAccept(senderId, senderDeviceId)
            else -> return false
        }
        return true
    }

    /**
     * Multi-postes : un appareil du correspondant a décroché. On adopte la
     * session sortante de CE poste dans [outboundProbes] ; si absente, on la
     * reconstruit ciblée.
     */
    private fun onRemoteCallAccept(senderId: String, senderDeviceId: Int) {
        synchronized(lock) {
            if (peerId != senderId) return
            if (probeMode || pendingAdoptDeviceId != 0) adoptProbeLocked(senderId, senderDeviceId)
        }
    }

    private fun onRemoteOffer(senderId: String, sdp: String, isVideo: Boolean,
                              renegotiation: Boolean, senderDeviceId: Int = 0,
                              preconnect: Boolean = false) {
        if (renegotiation) {
            // Renégociation (vidéo activée en cours d'appel) : appliquée à la
            // session active du même pair.
            val s = synchronized(lock) {
                // A renegotiation offer is applied only to the active session of the same peer; in
                // any other state it is dropped silently.
                if (session != null && peerId == senderId && _state.value is CallState.Active) session else null
            }
            if (s != null) s.applyRenegotiationOffer(sdp)
            return
        }
        // Appel entrant normal : si déjà occupé (ou qu'on en a déjà un autre en attente),
        // on rejette en emettant HANGUP. Sauf si c'est un doublon (même sender déjà en appel).
        val busy = synchronized(lock) { _state.value !is CallState.Idle } || isOtherCallActive()
        if (busy) {
            val samePartner = synchronized(lock) { peerId == senderId && _state.value !is CallState.Idle }
            // A repeated OFFER from the peer already in a call is ignored rather than answered
            // with HANGUP, which would end the existing call.
            if (samePartner) return
            // Essaie de mettre en attente — si l'hôte l'accepte, on ne rejette pas.
            val takenAsWaiting = onIncomingWhileBusy(senderId, sdp, isVideo)
            if (!takenAsWaiting) {
                runCatching { ws.sendCallSignaling(senderId, "HANGUP", "") }
            }
            return
        }
        // ringIncomingOffer rechecks Idle under the lock, since another offer may have claimed the
        // line after the busy check above.
        if (!ringIncomingOffer(senderId, sdp, isVideo)) {
            // Course avec un autre appel entrant arrivé entre-temps : on rejette proprement.
            runCatching { ws.sendCallSignaling(senderId, "HANGUP", "") }
            return
        }
        // Pré-connexion demandée : le poste négocie en silence pendant la sonnerie.
        if (preconnect) preNegotiate(senderId, sdp, isVideo, senderDeviceId)
    }

    private fun preNegotiate(senderId: String, sdp: String, isVideo: Boolean, senderDeviceId: Int) {
        synchronized(lock) {
            if (_state.value !is CallState.Incoming || peerId != senderId) return
            preNegotiating = true
            callerDeviceId = senderDeviceId
        }
        thread(isDaemon = true, name = "call-preconnect") {
            val s = newSession(senderId, isVideo, withLocalMedia = false, targetDeviceId = senderDeviceId)
            synchronized(lock) {
                // preNegotiating is re-checked because doAccept may adopt or a FAILED state may
                // drop the pre-negotiation while this session was being built.
                if (peerId != senderId || _state.value !is CallState.Incoming || !preNegotiating) {
                    s.close()
                    return@thread
                }
                session = s
            }
            s.startIncoming(sdp)
            synchronized(lock) { if (session === s) drainBufferedIce(s) }
        }
    }

    /**
     * Réagit à un appel entrant (OFFER) : passe en [CallState.Incoming] et sonne.
     * Ne crée pas de session WebRTC. Vrai si l'appel a bien été mis en
     * sonnerie (poste libre), faux sinon.
     */
    fun ringIncomingOffer(senderId: String, sdp: String, isVideo: Boolean): Boolean = synchronized(lock) {
        if (_state.value !is CallState.Idle) return@synchronized false
        reset()
        peerId = senderId
        incomingOfferSdp = sdp
        incomingIsVideo = isVideo
        isVideoCall = isVideo
        isOutgoingCall = false
        _state.value = CallState.Incoming(senderId, resolveName(senderId), isVideo)
        armRingTimeout()
        ringer.startIncoming()
        true
    }

    private fun onRemoteAnswer(senderId: String, sdp: String, senderDeviceId: Int = 0, preconnect: Boolean = false) {
        var sess: DesktopWebRtcSession? = null
        synchronized(lock) {
            if (peerId != senderId) return
            // In probe mode each ANSWER is routed by senderDeviceId to its own probe; session
            // stays null until one probe is adopted.
            if (probeMode) {
                val probe = outboundProbes[senderDeviceId]
                if (probe == null) {
                    // Réponse d'un poste sans sonde : ignorée.
                    System.err.println("[Call] ANSWER de l'appareil $senderDeviceId sans sonde — ignoré")
                    return
                }
                // answeredProbes allows one answer per probe. A second non-preconnect answer means
                // the device restarted negotiation, so its probe is replaced by a targeted
                // rebuild.
                if (senderDeviceId in answeredProbes) {
                    // Deuxième réponse du même poste : hors pré-réponse, sa
                    // sonde est fermée et reconstruite ciblée.
                    if (!preconnect) {
                        System.err.println("[Call] second ANSWER device=$senderDeviceId — reconstruction ciblée")
                        outboundProbes.remove(senderDeviceId)
                        runCatching { probe.close() }
                        recoverMissingProbeLocked(senderId, senderDeviceId)
                    }
                    return
                }
                answeredProbes.add(senderDeviceId)
                // Applying the answer can block, so it runs off the lock on its own thread.
                thread(isDaemon = true, name = "probe-answer") {
                    runCatching { probe.acceptRemoteAnswer(sdp) }
                }
                // Pré-réponse d'un poste : le transport s'établit, mais le
                // ringback reste jusqu'au décroché de ce poste.
                if (preconnect && pendingAdoptDeviceId != senderDeviceId) {
                    System.err.println("[Call] pré-réponse device=$senderDeviceId — transport en cours, ringback inchangé")
                    return
                }
                adoptProbeLocked(senderId, senderDeviceId)
                return
            }
            sess = session
            (_state.value as? CallState.Outgoing)?.let { out ->
                cancelRingTimeout()
                ringer.stop()
                _state.value = CallState.Active(senderId, out.peerName, System.currentTimeMillis(), false, out.isVideo, cameraOn)
                if (isVideoCall) runCatching { ws.sendCallSignaling(senderId, "CAMERA_STATE", cameraOn.toString()) }
            }
        }
        runCatching { sess?.acceptRemoteAnswer(sdp) }
    }

    private fun onRemoteIce(senderId: String, payload: String, senderDeviceId: Int = 0) {
        synchronized(lock) {
            if (peerId != senderId) return
            if (probeMode) {
                // Candidats de la sonde de ce poste uniquement — les autres
                // sonnetes parlent déjà à leur propre session.
                val probe = outboundProbes[senderDeviceId]
                if (probe != null) feedIce(probe, payload)
                else System.err.println("[Call] ICE de l'appareil $senderDeviceId sans sonde — ignoré")
                return
            }
            // Session adoptée : les candidats des autres postes sont ignorés.
            if (adoptedRemoteDeviceId != 0 && senderDeviceId != 0 &&
                senderDeviceId != adoptedRemoteDeviceId) return
            val s = session
            // bufferedRemoteIce is emptied only by drainBufferedIce or reset, so candidates queued
            // for a session that never comes are dropped at the next reset.
            if (s == null) bufferedRemoteIce += payload else feedIce(s, payload)
        }
    }

    private fun adoptProbeLocked(target: String, deviceId: Int) {
        val winner = outboundProbes.remove(deviceId)
        if (winner == null) {
            // Pas de sonde exploitable pour ce poste : reconstruction ciblée.
            recoverMissingProbeLocked(target, deviceId)
            return
        }
        System.err.println("[Call] décroché sur l'appareil $deviceId — adoption de sa connexion")
        // Leaving probe mode here sends later ANSWER and ICE messages through the normal session
        // path, filtered by adoptedRemoteDeviceId.
        probeMode = false
        adoptedRemoteDeviceId = deviceId
        pendingAdoptDeviceId = 0
        // Les perdants sont fermés sur un thread à part ; la map est vidée ici.
        val losers = outboundProbes.values.toList()
        outboundProbes.clear()
        answeredProbes.clear()
        thread(isDaemon = true, name = "probes-close") {
            losers.forEach { runCatching { it.close() } }
        }
        // Réécriture des callbacks de la sonde : signaux adressés à CE poste,
        // fil d'état commun avec une session classique.
        session = winner
        // The probe was built with probe=true, which only logs states and targets its own device;
        // the callbacks are replaced so connection state drives the call and later SDP is
        // addressed to the adopted device.
        winner.onConnectionState = { st -> onPeerConnectionState(st) }
        winner.onLocalSdp = { sdpType, sdp, renegotiation ->
            ws.sendCallSignaling(target, sdpType, sdp, isVideoCall, renegotiation,
                recipientDeviceId = deviceId)
        }
        cancelRingTimeout()
        ringer.stop()
        (_state.value as? CallState.Outgoing)?.let { out ->
            _state.value = CallState.Active(target, out.peerName, System.currentTimeMillis(),
                false, out.isVideo, cameraOn)
        }
        // Renégocie la session gagnante avec les médias locaux.
        winner.renegotiateWithLocalMedia()
        if (isVideoCall) runCatching { ws.sendCallSignaling(target, "CAMERA_STATE", cameraOn.toString(),
            recipientDeviceId = deviceId) }
    }

    private fun recoverMissingProbeLocked(target: String, deviceId: Int) {
        System.err.println("[Call] appareil $deviceId sans sonde exploitable — re-négociation ciblée")
        // Set before the rebuild so the next ANSWER or CALL_ACCEPT from this device adopts at
        // once, even while probeMode is false.
        pendingAdoptDeviceId = deviceId
        answeredProbes.remove(deviceId)
        thread(isDaemon = true, name = "probe-recover") {
            val probe = newSession(
                target = target,
                isVideo = isVideoCall,
                withLocalMedia = false,
                targetDeviceId = deviceId,
                offerPreconnect = true,
                probe = true,
                markOffersAsRenegotiation = true
            )
            synchronized(lock) {
                // The rebuild runs off the lock; if the call ended meanwhile the new probe is
                // closed instead of being registered.
                if (peerId != target || _state.value is CallState.Idle) {
                    runCatching { probe.close() }
                    return@thread
                }
                outboundProbes[deviceId] = probe
                probeMode = true
            }
            probe.startOutgoing()
        }
    }

    private fun onRemoteHangup(senderId: String) {
        var foreign = false
        synchronized(lock) {
            // Signal d'un autre pair que l'appel en cours : on ne termine
            // PAS l'appel actif. Si aucun appel n'est actif (peerId null),
            // on applique l'HANGUP habituel.
            if (peerId != null && peerId != senderId) {
                foreign = true
            } else {
                endLocal(shouldLog = true)
            }
        }
        // Hors du lock, via callback : l'hôte traite l'HANGUP étranger.
        if (foreign) runCatching { onForeignHangup?.invoke(senderId) }
    }

    private fun onRemoteCameraState(senderId: String, payload: String) {
        synchronized(lock) {
            if (peerId != senderId) return
            // Any payload other than exactly "true" or "false" counts as camera off.
            val enabled = payload.toBooleanStrictOrNull() ?: false
            _remoteCameraOn.value = enabled
            // Caméra distante allumée en appel audio : l'appel passe en vidéo.
            val st = _state.value as? CallState.Active ?: return
            if (enabled && !st.isVideo) {
                isVideoCall = true
                _state.value = st.copy(isVideo = true)
            }
        }
    }

    private fun newSession(
        target: String,
        isVideo: Boolean,
        withLocalMedia: Boolean = true,
        targetDeviceId: Int = 0,
        offerPreconnect: Boolean = false,
        probe: Boolean = false,
        markOffersAsRenegotiation: Boolean = false
    ): DesktopWebRtcSession =
        DesktopWebRtcSession(
            webRtcApi.iceServers(),
            isVideo,
            { sdpType, sdp, renegotiation ->
                val answerPreconnect = sdpType == "ANSWER" &&
                        synchronized(lock) { preNegotiating && peerId == target }
                ws.sendCallSignaling(
                    target, sdpType, sdp, isVideoCall, renegotiation,
                    recipientDeviceId = targetDeviceId,
                    preconnect = answerPreconnect || (offerPreconnect && sdpType == "OFFER"),
                )
            },
            { st ->
                // Sonde : son propre fil d'état, pas celui de l'appel.
                if (probe) System.err.println("[Call] sonde device=$targetDeviceId: $st")
                else onPeerConnectionState(st)
            },
            { err -> System.err.println("[Call] erreur session WebRTC: $err"); onErrorEnd() },
            onLocalVideoTrack = { track ->
                synchronized(lock) {
                    // Each new track replaces the previous renderer; the old one is disposed first
                    // and the frame flow cleared so the UI does not keep a stale frame.
                    localRenderer?.dispose()
                    _localFrame.value = null
                    localRenderer = track?.let { VideoTrackRenderer(it) { f -> _localFrame.value = f } }
                }
            },
            onRemoteVideoTrack = { track ->
                synchronized(lock) {
                    remoteRenderer?.dispose()
                    _remoteFrame.value = null
                    remoteRenderer = track?.let { VideoTrackRenderer(it) { f -> _remoteFrame.value = f } }
                }
            },
            withLocalMedia = withLocalMedia,
            // Les OFFER de cette session sont marquées comme renégociation.
            markOffersAsRenegotiation = markOffersAsRenegotiation,
        )

    private fun onPeerConnectionState(st: RTCPeerConnectionState) {
        synchronized(lock) {
            // During silent pre-negotiation the call is still ringing, so CONNECTED must neither
            // stop the ringer nor go Active; only a dead link is handled, by dropping the session
            // so accept falls back to a fresh one.
            if (preNegotiating && _state.value is CallState.Incoming) {
                // Aucun état UI ne bouge avant le décroché — mais un lien mort est
                // fermé tout de suite et l'acceptation repassera par le chemin classique.
                when (st) {
                    RTCPeerConnectionState.FAILED, RTCPeerConnectionState.CLOSED -> {
                        System.err.println("[Call] pré-négociation morte ($st) — repli accept classique")
                        runCatching { session?.close() }
                        session = null
                        preNegotiating = false
                    }
                    else -> {}
                }
                return
            }
            when (st) {
                RTCPeerConnectionState.CONNECTED -> {
                    cancelRingTimeout()
                    ringer.stop()
                    val target = peerId ?: return
                    val st2 = _state.value
                    if (st2 is CallState.Outgoing) {
                        _state.value = CallState.Active(target, st2.peerName, System.currentTimeMillis(), false, st2.isVideo, cameraOn)
                    }
                    // Réannonce l’état caméra à la connexion (initialisation robuste de l’UI distante).
                    if (isVideoCall) runCatching { ws.sendCallSignaling(target, "CAMERA_STATE", cameraOn.toString()) }
                }
                // A FAILED or CLOSED link ends the call without sending HANGUP; it is logged only
                // if the call was Active.
                RTCPeerConnectionState.FAILED, RTCPeerConnectionState.CLOSED -> endLocal(shouldLog = _state.value is CallState.Active)
                else -> {}
            }
        }
    }

    private fun onErrorEnd() = synchronized(lock) {
        val logThis = _state.value is CallState.Active
        // Prévenir le correspondant que l'appel est mort ici pour qu'il
        // passe aussi de son côté à Idle.
        peerId?.let { runCatching { ws.sendCallSignaling(it, "HANGUP", "") } }
        endLocal(shouldLog = logThis)
    }

    /** Applique un candidat distant. Payload en trois champs séparés par `|` ; un premier champ vide devient null. */
    private fun feedIce(s: DesktopWebRtcSession, payload: String) {
        // limit = 3 keeps any further '|' inside the candidate text; for "0|0|candidate:a|b" the
        // fields are "0", 0 and "candidate:a|b". A payload with fewer fields or a non-numeric
        // index is dropped.
        val parts = payload.split("|", limit = 3)
        if (parts.size != 3) return
        val m = parts[1].toIntOrNull() ?: return
        s.addRemoteIce(parts[0].ifEmpty { null }, m, parts[2])
    }

    /** Rejoue les candidats ICE bufferisés dans la session nouvellement créée. */
    private fun drainBufferedIce(s: DesktopWebRtcSession) {
        while (true) {
            val payload = bufferedRemoteIce.poll() ?: return
            feedIce(s, payload)
        }
    }

    /** Repasse à [CallState.Idle] et nettoie (ne signale rien au pair). */
    private fun endLocal(shouldLog: Boolean = false) {
        if (shouldLog) {
            val st = _state.value
            val pid = peerId
            if (pid != null && st !is CallState.Idle) {
                // Seules les sonneries NON DÉCROCHÉES sont manquées
                // (Outgoing = pas répondu, Incoming = pas décroché).
                val isMissed = st !is CallState.Active
                val isOutgoing = when (st) {
                    is CallState.Outgoing -> true
                    is CallState.Incoming -> false
                    is CallState.Active -> isOutgoingCall
                    else -> false
                }
                val durationSec = (st as? CallState.Active)
                    ?.let { ((System.currentTimeMillis() - it.startedAtMs) / 1000).toInt() } ?: 0
                onCallEnded(pid, isVideoCall, isOutgoing, isMissed, durationSec)
            }
        }
        // reset runs before the state becomes Idle, so anyone reacting to Idle sees sessions,
        // probes and renderers already released.
        reset()
        _state.value = CallState.Idle
        val cb = onTerminated
        if (cb != null) {
            // onTerminated runs on its own thread because endLocal is always called with the lock
            // held; calling back here could deadlock if the callback calls back into this
            // controller.
            thread(isDaemon = true, name = "p2p-terminated") { runCatching { cb() } }
        }
    }

    private fun reset() {
        cancelRingTimeout()
        ringer.stop()
        // Each close and dispose is wrapped in runCatching so one failure cannot stop the rest of
        // the cleanup.
        runCatching { session?.close() }
        session = null
        outboundProbes.values.forEach { runCatching { it.close() } }
        outboundProbes.clear()
        answeredProbes.clear()
        probeMode = false
        adoptedRemoteDeviceId = 0
        pendingAdoptDeviceId = 0
        peerId = null
        incomingOfferSdp = null
        bufferedRemoteIce.clear()
        isVideoCall = false
        incomingIsVideo = false
        cameraOn = false
        localVideoPublished = false
        isOutgoingCall = false
        preNegotiating = false
        callerDeviceId = 0
        // Libère les renderers vidéo.
        runCatching { localRenderer?.dispose() }
        runCatching { remoteRenderer?.dispose() }
        localRenderer = null
        remoteRenderer = null
        _localFrame.value = null
        _remoteFrame.value = null
        // Remote camera defaults to on for the next call until a CAMERA_STATE message says
        // otherwise.
        _remoteCameraOn.value = true
    }

    /**
     * Un autre appareil du compte a décroché : si l'appel entrant de ce pair
     * sonne encore ici, on l'arrête sans le journaliser.
     */
    fun onCallTakenElsewhere(remoteUserId: String) = synchronized(lock) {
        // Only a ringing incoming call from this peer is stopped, without logging; an Active or
        // Outgoing call is left alone.
        if (_state.value is CallState.Incoming && peerId == remoteUserId) endLocal()
    }

    /** Sonnerie bornée à [RING_TIMEOUT_MS] : un appel sans réponse finit en manqué. */
    private fun armRingTimeout() {
        // Only one timeout is kept per call; arming again cancels the previous one.
        ringTimeout?.cancel(false)
        ringTimeout = ringScheduler.schedule({
            synchronized(lock) {
                val s = _state.value
                // The state is re-checked because cancel(false) does not stop a task already
                // running; a call that went Active or Idle meanwhile is left alone.
                if (s is CallState.Outgoing || s is CallState.Incoming) {
                    peerId?.let { runCatching { ws.sendCallSignaling(it, "HANGUP", "") } }
                    endLocal(shouldLog = true)
                }
            }
        }, RING_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    }

    private fun cancelRingTimeout() {
        ringTimeout?.cancel(false)
        ringTimeout = null
    }

    private companion object {
        /**
         * 45 seconds of ringing before the call ends as missed on both sides.
         */
        const val RING_TIMEOUT_MS = 45_000L
    }
}
