package com.cyvofen.govchat.desktop.call.group.child

import com.cyvofen.govchat.desktop.call.group.ModerationAttributs
import com.cyvofen.govchat.desktop.call.group.ffi.FfiAudioPlayback
import com.cyvofen.govchat.desktop.call.group.ffi.FfiAudioPublisher
import com.cyvofen.govchat.desktop.call.group.ffi.FfiClient
import com.cyvofen.govchat.desktop.call.group.ffi.FfiPlatformAudio
import com.cyvofen.govchat.desktop.call.group.ffi.FfiVideoPublisher
import com.cyvofen.govchat.desktop.call.group.ffi.FfiVideoStream
import com.cyvofen.govchat.desktop.call.group.ipc.FrameMsg
import com.cyvofen.govchat.desktop.call.group.ipc.GcCommand
import com.cyvofen.govchat.desktop.call.group.ipc.GcEvent
import com.cyvofen.govchat.desktop.call.group.ipc.GcParticipant
import com.cyvofen.govchat.desktop.call.group.ipc.GroupCallIpc
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.io.Writer
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import livekit.proto.Ffi
import livekit.proto.Participant
import livekit.proto.Room
import livekit.proto.Track

/**
 * Worker d'appel de groupe exécuté dans un processus séparé : pilote un Room
 * LiveKit via le FFI, reçoit les commandes JSONL sur [socket] et y renvoie
 * les événements ; les frames vidéo passent par [frameSocket]
 * (cf. [GroupCallIpc]).
 *
 * L'audio passe par l'ADM plateforme FFI ([FfiPlatformAudio]) ; le repli PCM
 * ([FfiAudioPublisher]/[FfiAudioPlayback]) est utilisé si l'ADM ne
 * s'initialise ou ne démarre pas.
 */
class GroupCallChild(
    private val socket: Socket,
    /** Canal BINAIRE frames : opéré sur un thread dédié, indépendant du
     *  canal JSONL — les gros payloads de frame ne bloquent pas les events. */
    private val frameSocket: Socket,
) {
    private val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
    private val writer: Writer = OutputStreamWriter(socket.getOutputStream(), Charsets.UTF_8)
    /**
     * Serialises emit() calls coming from the command loop and the FFI listener thread.
     */
    private val writeLock = Any()

    // État Room
    @Volatile private var roomHandle: Long = 0
    @Volatile private var localParticipantHandle: Long = 0
    @Volatile private var localIdentity: String? = null
    @Volatile private var roomName: String? = null
    /**
     * Ensures the FFI listener is added only once per instance, even across several connect
     * commands.
     */
    @Volatile private var listenerRegistered = false

    /** ADM plateforme FFI : capture micro et lecture des autres participants. */
    private val platformAudio = FfiPlatformAudio()
    @Volatile private var admActive = false
    /** Repli PCM (back-up si l'ADM plateforme ne s'initialise pas). */
    private val audioPublisher = FfiAudioPublisher()
    /** Publisher vidéo de la caméra locale. */
    @Volatile private var videoPublisher: FfiVideoPublisher? = null
    /**
     * Keyed by track sid, like videoStreams below.
     */
    private val playbacks = ConcurrentHashMap<String, FfiAudioPlayback>()
    private val videoStreams = ConcurrentHashMap<String, FfiVideoStream>()
    /**
     * Identity to the track sids subscribed for it, used to stop that participant's media when
     * they disconnect.
     */
    private val participantSids = ConcurrentHashMap<String, MutableSet<String>>()
    /**
     * Keyed by identity, including the local participant.
     */
    private val participants = ConcurrentHashMap<String, GcParticipant>()
    /** SID de la publication micro — détecte le RETRAIT de parole SERVEUR. */
    @Volatile private var micSid: String? = null
    @Volatile private var micDepublie = false
    /** Intention micro de l'utilisateur (remontée via la commande UI). */
    @Volatile private var micVoulu = true
    /** Dernière frame par identité, en attente d'envoi (LOSSY). */
    private val latestFrames = ConcurrentHashMap<String, FrameMsg>()
    /**
     * Loop flag for the sender thread. It is cleared by teardown or on the first write error.
     */
    private val senderRunning = java.util.concurrent.atomic.AtomicBoolean(false)

    /** Push LOSSY : écrase l'éventuelle frame non encore envoyée de cette
     *  identité. */
    private fun offerFrame(identity: String, w: Int, h: Int, rotation: Int, format: Int, rgba: ByteArray) {
        // Overwrites any unsent frame for this identity. The map holds at most one frame per
        // identity.
        latestFrames[identity] = FrameMsg(identity, w, h, rotation, format, rgba)
    }

    fun run() {
        startFrameSender()
        emit(GcEvent("ready"))
        while (true) {
            // A null from readLine (peer closed) or a read exception ends the loop; control then
            // falls through to the final teardown.
            val line = runCatching { reader.readLine() }.getOrNull() ?: break
            // A line that is not valid JSON for a command ends the loop just like end of stream,
            // and the teardown after the loop still runs.
            val cmd = runCatching { GroupCallIpc.gson.fromJson(line, GcCommand::class.java) }.getOrNull() ?: break
            when (cmd.cmd) {
                "connect" -> handleConnect(cmd)
                "setCamera" -> if (cmd.on) startCamera() else stopCameraPreview()
                "setMic" -> {
                    // Recorded even when not yet connected, so a later republish can restore this
                    // choice.
                    micVoulu = cmd.on
                    if (admActive) platformAudio.setMuted(!cmd.on)
                    else audioPublisher.setMuted(!cmd.on)
                }
                "setAttributes" -> cmd.attributes?.let { poserAttributs(it) }
                "updateKey" -> cmd.keyB64?.let { key ->
                    if (roomHandle != 0L) FfiClient.setSharedKey(roomHandle, key)
                }
                "disconnect" -> {
                    // The teardown runs here and again after the loop. The second call skips the
                    // Room disconnect because roomHandle is already 0, and every other step is
                    // wrapped in runCatching.
                    teardown()
                    break
                }
                else -> Unit
            }
        }
        teardown()
    }

    /** Thread dédié du canal binaire frames : écrit vers l'UI au rythme du
     *  réseau ; s'arrête à la première erreur d'écriture. */
    private fun startFrameSender() {
        // Only one sender thread per instance. A repeated call returns without starting another.
        if (!senderRunning.compareAndSet(false, true)) return
        kotlin.concurrent.thread(isDaemon = true, name = "gc-frame-sender") {
            val out = java.io.DataOutputStream(java.io.BufferedOutputStream(frameSocket.getOutputStream()))
            while (senderRunning.get()) {
                var wrote = false
                // Snapshot of the keys; remove() takes the newest frame for each identity. A frame
                // offered after that waits for the next pass instead of being lost.
                for (id in latestFrames.keys.toList()) {
                    val f = latestFrames.remove(id) ?: continue
                    runCatching {
                        GroupCallIpc.writeFrame(out, f.identity, f.width, f.height, f.rotation, f.format, f.rgba)
                    }.onFailure { senderRunning.set(false); return@thread }
                    wrote = true
                }
                // Short sleep only when nothing was written, so an idle map does not spin the CPU.
                // Example: with no frames, this is about 66 wake-ups per second.
                if (!wrote) runCatching { Thread.sleep(15) }
            }
        }
    }

    // ── connect ────────────────────────────────────────────────────────────

    private fun handleConnect(cmd: GcCommand) {
        val url = cmd.url
        val token = cmd.token
        if (url == null || token == null) {
            emit(GcEvent("state", value = "failed", reason = "url/token manquant"))
            return
        }
        emit(GcEvent("state", value = "joining"))
        ensureRoomListener()
        FfiClient.ensureInitialized()
        // ADM plateforme initialisée avant la connexion au Room.
        admActive = platformAudio.init()
        val result = try {
            FfiClient.connect(url, token, cmd.keyB64)
        } catch (e: Exception) {
            emit(GcEvent("state", value = "failed", reason = e.message ?: "connect échec"))
            return
        }
        if (result.hasError()) {
            emit(GcEvent("state", value = "failed", reason = result.error))
            return
        }
        val conn = result.result
        // Event filtering in onRoomEvent compares against this handle, so it is set before
        // ReadyForRoomEvent is sent. Until then, events carrying another handle are dropped.
        roomHandle = conn.room.handle.id
        localParticipantHandle = conn.localParticipant.handle.id
        localIdentity = conn.localParticipant.info.identity
        participants[conn.localParticipant.info.identity] = participantDepuis(conn.localParticipant.info, isLocal = true)
        for (rp in conn.participantsList) {
            participants[rp.participant.info.identity] = participantDepuis(rp.participant.info, isLocal = false)
        }
        emit(GcEvent("state", value = "active"))
        emitParticipants()
        emit(GcEvent("roomMetadata", conn.room.info.metadata))
        // Signale au FFI que le listener est prêt à recevoir les événements du Room.
        FfiClient.request(
            Ffi.FfiRequest.newBuilder()
                .setReadyForRoomEvent(Room.ReadyForRoomEventRequest.newBuilder().setRoomHandle(roomHandle))
                .build(),
        )
        // Échec du démarrage de l'ADM → repli PCM (back-up)
        if (admActive && !platformAudio.start(localParticipantHandle)) {
            platformAudio.stop()
            admActive = false
        }
        // Exactly one audio path publishes: the ADM when it is active, otherwise the PCM
        // publisher.
        if (!admActive) audioPublisher.start(localParticipantHandle)
        // A mute chosen before the connection found no track yet: the one just published gets it.
        if (admActive) platformAudio.setMuted(!micVoulu) else audioPublisher.setMuted(!micVoulu)
        if (cmd.isVideo) startCamera()
        println(
            "[GroupCallChild] connecte room=$roomHandle participants=${participants.size} " +
                "video=${cmd.isVideo} adm=$admActive",
        )
    }

    /** Démarre (ou réactive) la caméra locale ; ses frames sont proposées
     *  sous l'identité LiveKit locale. */
    private fun startCamera() {
        // An existing publisher is only unmuted, never recreated, so repeated setCamera(on) keeps
        // a single publisher.
        if (videoPublisher != null) { videoPublisher?.setMuted(false); return }
        // Before connect there is no local identity, so the command is ignored.
        val selfId = localIdentity ?: return
        videoPublisher = FfiVideoPublisher { bgra, w, h ->
            offerFrame(selfId, w, h, 0, GroupCallIpc.FMT_BGRA, bgra)
        }.also { it.start(localParticipantHandle) }
    }

    /** Coupe la caméra (publisher muet), purge la dernière frame locale et
     *  émet `videoEnded`. */
    private fun stopCameraPreview() {
        videoPublisher?.setMuted(true)
        val id = localIdentity ?: return
        latestFrames.remove(id)
        emit(GcEvent("videoEnded", id))
    }

    // ── Room listener ──────────────────────────────────────────────────────

    private fun ensureRoomListener() {
        if (listenerRegistered) return
        listenerRegistered = true
        FfiClient.addListener { ev -> if (ev.hasRoomEvent()) onRoomEvent(ev.roomEvent) }
    }

    private fun onRoomEvent(ev: Room.RoomEvent) {
        // Events from any other Room, or arriving after teardown zeroed roomHandle, are ignored.
        if (ev.roomHandle != roomHandle) return
        when {
            ev.hasParticipantConnected() -> {
                val info = ev.participantConnected.info.info
                participants[info.identity] = participantDepuis(info, isLocal = false)
                emitParticipants()
            }
            ev.hasParticipantAttributesChanged() -> {
                val a = ev.participantAttributesChanged
                val attrs = a.attributesList.associate { it.key to it.value }
                participants.computeIfPresent(a.participantIdentity) { _, p ->
                    p.copy(coupe = ModerationAttributs.estCoupe(attrs), mainLevee = ModerationAttributs.mainLevee(attrs))
                }
                if (a.participantIdentity == localIdentity) surCoupureLocale(ModerationAttributs.estCoupe(attrs))
                emitParticipants()
            }
            ev.hasRoomMetadataChanged() -> emit(GcEvent("roomMetadata", ev.roomMetadataChanged.metadata))
            // Le premier track local publié est retenu comme micro, pour
            // reconnaître ensuite son retrait par le SFU.
            ev.hasLocalTrackPublished() -> { if (micSid == null) micSid = ev.localTrackPublished.trackSid }
            // The flag is consumed by surCoupureLocale when the local participant's cut is lifted.
            ev.hasLocalTrackUnpublished() -> if (ev.localTrackUnpublished.publicationSid == micSid) {
                micDepublie = true
                println("[GroupCallChild] micro depublie par le SFU (parole retiree)")
            }
            ev.hasParticipantDisconnected() -> {
                val id = ev.participantDisconnected.participantIdentity
                participants.remove(id)
                // Every track sid known for the leaving identity has its playback and video stream
                // stopped, then its pending frame is dropped.
                participantSids.remove(id)?.forEach { sid ->
                    playbacks.remove(sid)?.stop()
                    videoStreams.remove(sid)?.stop()
                }
                latestFrames.remove(id)
                emitParticipants()
            }
            ev.hasActiveSpeakersChanged() -> {
                val speakers = ev.activeSpeakersChanged.participantIdentitiesList.toHashSet()
                // replaceAll also sets isSpeaking to false for everyone absent from the new list.
                participants.replaceAll { id, p -> p.copy(isSpeaking = id in speakers) }
                emitParticipants()
            }
            ev.hasTrackSubscribed() -> {
                val ts = ev.trackSubscribed
                val track = ts.track
                val sid = track.info.sid
                participantSids.getOrPut(ts.participantIdentity) { ConcurrentHashMap.newKeySet() }.add(sid)
                when (track.info.kind) {
                    // A PCM playback is created only without the ADM, and at most once per track
                    // sid.
                    Track.TrackKind.KIND_AUDIO -> if (!admActive && playbacks[sid] == null) {
                        // repli PCM seulement — sous l'ADM c'est le mixeur du
                        // module natif qui joue
                        val pb = FfiAudioPlayback(track.handle.id)
                        playbacks[sid] = pb
                        pb.start()
                    }
                    Track.TrackKind.KIND_VIDEO -> if (videoStreams[sid] == null) {
                        // The owner identity is captured so frames are keyed by participant, not
                        // by track.
                        val ownerIdentity = ts.participantIdentity
                        val vs = FfiVideoStream(track.handle.id) { bgra, w, h, rotation ->
                            offerFrame(ownerIdentity, w, h, rotation, GroupCallIpc.FMT_BGRA, bgra)
                        }
                        videoStreams[sid] = vs
                        vs.start()
                    }
                    else -> Unit
                }
            }
            ev.hasTrackUnsubscribed() -> {
                val sid = ev.trackUnsubscribed.trackSid
                playbacks.remove(sid)?.stop()
                val video = videoStreams.remove(sid)?.also { it.stop() }
                participantSids[ev.trackUnsubscribed.participantIdentity]?.remove(sid)
                // The pending frame and videoEnded go only with a video track; their audio going
                // leaves the video tile.
                if (video != null) {
                    latestFrames.remove(ev.trackUnsubscribed.participantIdentity)
                    emit(GcEvent("videoEnded", ev.trackUnsubscribed.participantIdentity))
                }
            }
            // Track vidéo passé muet : même traitement qu'une fin de vidéo.
            ev.hasTrackMuted() -> if (videoStreams.containsKey(ev.trackMuted.trackSid)) {
                val id = ev.trackMuted.participantIdentity
                latestFrames.remove(id)
                emit(GcEvent("videoEnded", id))
            }
            // L'état de chiffrement remonte par participant.
            ev.hasE2EeStateChanged() -> emit(
                GcEvent(
                    "e2eeState",
                    value = ev.e2EeStateChanged.state.name,
                    identity = ev.e2EeStateChanged.participantIdentity,
                ),
            )
            ev.hasDisconnected() -> {
                emit(GcEvent("state", value = "failed", reason = "disconnected:${ev.disconnected.reason}"))
                // teardown is also reached from the listener callback. The loop in run() then ends
                // once the socket it reads is closed.
                teardown()
            }
            else -> Unit
        }
    }

    private fun participantDepuis(info: Participant.ParticipantInfo, isLocal: Boolean): GcParticipant {
        val attrs = info.attributesMap
        return GcParticipant(
            identity = info.identity,
            name = info.name,
            isLocal = isLocal,
            coupe = ModerationAttributs.estCoupe(attrs),
            mainLevee = ModerationAttributs.mainLevee(attrs),
        )
    }

    // ── modération (attributs du participant local) ───────────────────────

    private fun poserAttributs(attributs: Map<String, String>) {
        // A zero handle means not connected; the attributes are then dropped silently.
        val h = localParticipantHandle.takeIf { it != 0L } ?: return
        val req = Room.SetLocalAttributesRequest.newBuilder().setLocalParticipantHandle(h)
        for ((k, v) in attributs) req.addAttributes(Room.AttributesEntry.newBuilder().setKey(k).setValue(v))
        runCatching {
            FfiClient.request(Ffi.FfiRequest.newBuilder().setSetLocalAttributes(req).build())
        }.onFailure { println("[GroupCallChild] attributs non poses: ${it.message}") }
    }

    /** Parole rendue (coupure levée) alors que le SFU avait dépublié le
     *  micro : on re-publie le micro puis on réapplique l'état voulu. */
    private fun surCoupureLocale(coupe: Boolean) {
        // Acts only when the cut is lifted and the SFU had unpublished the mic. Any other change
        // is ignored.
        if (coupe || !micDepublie) return
        micDepublie = false
        micSid = null
        // Sous ADM, la re-publication passe par le module natif.
        val ok = if (admActive) {
            platformAudio.republier(localParticipantHandle)
        } else {
            audioPublisher.stop()
            audioPublisher.start(localParticipantHandle)
            true
        }
        // état micro voulu réappliqué APRÈS la re-publication
        if (ok) if (admActive) platformAudio.setMuted(!micVoulu) else audioPublisher.setMuted(!micVoulu)
        println("[GroupCallChild] parole rendue : micro re-publie=$ok voulu=$micVoulu")
    }

    /**
     * Sends the whole participant list each time, not just the change.
     */
    private fun emitParticipants() =
        emit(GcEvent("participants", participants = participants.values.toList()))

    /** Événement Child→Ui (écriture sérialisée par [writeLock], erreurs
     *  d'écriture ignorées). */
    private fun emit(evt: GcEvent) =
        synchronized(writeLock) { runCatching { GroupCallIpc.writeLine(writer, evt) } }

    /**
     * Order: stop the frame sender and media sources, clear the maps, disconnect the Room, then
     * close both sockets. Every step tolerates failure and repeated calls.
     */
    private fun teardown() {
        senderRunning.set(false)
        runCatching { videoPublisher?.stop() }
        videoStreams.values.forEach { runCatching { it.stop() } }
        videoStreams.clear()
        runCatching { audioPublisher.stop() }
        runCatching { platformAudio.stop() }
        playbacks.values.forEach { runCatching { it.stop() } }
        playbacks.clear()
        participantSids.clear()
        latestFrames.clear()
        // The handle is read and zeroed first, so any later teardown skips the disconnect.
        val h = roomHandle
        roomHandle = 0
        if (h != 0L) runCatching { FfiClient.disconnect(h) }
        runCatching { frameSocket.close() }
        runCatching { socket.close() }
    }
}

/**
 * Point d'entrée du processus enfant (appel de groupe). Le port de contrôle et
 * le port de frames viennent de l'env `OMNIIA_GC_IPC_PORT` /
 * `OMNIIA_GC_FRAME_PORT` ou, à défaut, des args 1 et 2 ; les deux sockets
 * locales sont ouvertes puis confiées à [GroupCallChild].
 */
fun runGroupCallChild(args: Array<String>) {
    // The environment variable wins over the argument; a missing or non-numeric value ends the
    // process quietly with only a stderr line.
    val ipcPort = (System.getenv(GroupCallIpc.ENV_PORT) ?: args.getOrNull(1))?.toIntOrNull() ?: run {
        System.err.println("[GroupCallChild] port IPC manquant")
        return
    }
    val framePort = (System.getenv(GroupCallIpc.ENV_FRAME_PORT) ?: args.getOrNull(2))?.toIntOrNull() ?: run {
        System.err.println("[GroupCallChild] port frames manquant")
        return
    }

    // Both sockets target loopback only, so the parent must already be listening on each port
    // before the child starts.
    val ipc = try {
        Socket("127.0.0.1", ipcPort)
    } catch (e: Exception) {
        System.err.println("[GroupCallChild] connexion contrôle échouée: ${e.message}")
        return
    }
    val frameSocket = try {
        Socket("127.0.0.1", framePort)
    } catch (e: Exception) {
        System.err.println("[GroupCallChild] connexion frames échouée: ${e.message}")
        // Closes the control socket already opened, since the child returns without handing it to
        // anyone.
        runCatching { ipc.close() }
        return
    }

    // Sockets are closed here whether run returns normally or throws, because runCatching swallows
    // the failure.
    runCatching { GroupCallChild(ipc, frameSocket).run() }
    runCatching { ipc.close() }
    runCatching { frameSocket.close() }
}
