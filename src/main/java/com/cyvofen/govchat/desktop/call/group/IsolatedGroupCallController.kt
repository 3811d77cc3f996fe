package com.cyvofen.govchat.desktop.call.group

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asComposeImageBitmap
import com.cyvofen.govchat.data.remote.model.AdhocCallInfoDTO
import com.cyvofen.govchat.data.remote.model.GroupCallInfoDTO
import com.cyvofen.govchat.desktop.call.CallRinger
import com.cyvofen.govchat.desktop.call.group.ipc.GcCommand
import com.cyvofen.govchat.desktop.call.group.ipc.GcEvent
import com.cyvofen.govchat.desktop.call.group.ipc.GroupCallIpc
import com.cyvofen.govchat.desktop.i18n.I18n
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.net.ApiClient
import com.cyvofen.govchat.desktop.net.GroupCallApi
import com.cyvofen.govchat.desktop.net.GroupsApi
import java.io.DataInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * Appel de groupe isolé : chaque appel de groupe s'exécute dans un sous-processus séparé, piloté via IPC
 * (sockets loopback). Ce contrôleur orchestre l'API REST [GroupCallApi] et expose l'état observable à l'UI
 * ([GroupCallState]/[ParticipantUi], `isMicEnabled`/`isCameraEnabled`).
 */
class IsolatedGroupCallController(
    api: ApiClient,
    /** Identité de l'utilisateur connecté : exclue des destinataires de la clé E2EE et utilisée pour les droits de modération. */
    private val myUserId: String,
) {
    private val groupCallApi = GroupCallApi(api)
    private val groupsApi = GroupsApi(api)
    private val ringer = CallRinger()

    private val _state = MutableStateFlow<GroupCallState>(GroupCallState.Idle)
    val state: StateFlow<GroupCallState> = _state.asStateFlow()

    private val _videoFrames = MutableStateFlow<Map<String, ImageBitmap>>(emptyMap())
    val videoFrames: StateFlow<Map<String, ImageBitmap>> = _videoFrames.asStateFlow()

    private val _isMicEnabled = MutableStateFlow(true)
    val isMicEnabled: StateFlow<Boolean> = _isMicEnabled.asStateFlow()
    private val _isCameraEnabled = MutableStateFlow(false)
    val isCameraEnabled: StateFlow<Boolean> = _isCameraEnabled.asStateFlow()

    /** Mon micro a été coupé par un modérateur (attribut `omniia.coupe`), reçu via l'événement `participants`.
     *  Réinitialisé à la fin de l'appel. */
    private val _coupeParModerateur = MutableStateFlow(false)
    val coupeParModerateur: StateFlow<Boolean> = _coupeParModerateur.asStateFlow()

    /** J'ai levé la main (attribut `omniia.main`). */
    private val _maMainLevee = MutableStateFlow(false)
    val maMainLevee: StateFlow<Boolean> = _maMainLevee.asStateFlow()

    /** Je peux modérer : admin ou propriétaire du groupe, ou initiateur dont la modération n'est pas retirée. */
    private val _estModerateur = MutableStateFlow(false)
    val estModerateur: StateFlow<Boolean> = _estModerateur.asStateFlow()

    /** Je suis le propriétaire du groupe de l'appel. */
    private val _estProprietaire = MutableStateFlow(false)
    val estProprietaire: StateFlow<Boolean> = _estProprietaire.asStateFlow()

    /** Identité de l'initiateur de l'appel. */
    private val _initiatorId = MutableStateFlow<String?>(null)
    val initiatorId: StateFlow<String?> = _initiatorId.asStateFlow()

    /** La modération de l'initiateur lui a été retirée (mise à jour via la metadata de la room). */
    private val _moderationInitiateurRetiree = MutableStateFlow(false)
    val moderationInitiateurRetiree: StateFlow<Boolean> = _moderationInitiateurRetiree.asStateFlow()

    /** Avis ponctuel affiché par l'UI après une action de modération serveur. */
    private val _avis = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val avis: SharedFlow<String> = _avis.asSharedFlow()

    // Admin ou propriétaire du groupe courant.
    @Volatile
    private var estAdminOuProprietaire = false

    @Volatile
    private var estInitiateur = false

    /** Propriétaire du groupe courant (null en ad-hoc). Sert à juger du rang de chacun. */
    @Volatile
    private var ownerId: String? = null

    /** Rôle de chaque membre du groupe (userId → "owner"|"admin"|…) pour le rang de modération. */
    @Volatile
    private var roles: Map<String, String> = emptyMap()

    /** Mon rang (même échelle que [rangDe]) : 3 propriétaire, 2 admin, 1 initiateur, 0 membre. */
    @Volatile
    private var monRang: Int = 0

    /** État du micro souhaité par l'utilisateur, rétabli quand la parole est rendue. */
    @Volatile
    private var souhaitMicro: Boolean = true

    /** Demande de ramener la fenêtre au premier plan (compteur incrémenté à chaque demande). */
    private val _focusRequest = MutableStateFlow(0)
    val focusRequest: StateFlow<Int> = _focusRequest.asStateFlow()

    fun requestFocus() { _focusRequest.value = _focusRequest.value + 1 }

    /** Résout une identité (user id) en nom d'affichage. null → on garde le nom brut. */
    var nameResolver: ((String) -> String?)? = null

    /** Gestionnaire de clés E2EE de l'appel de groupe. Chaque nouvelle clé appliquée à la room courante
     *  est transmise au sous-processus (`updateKey`). */
    var e2ee: DesktopCallE2EEKeyManager? = null
        set(value) {
            field = value
            value?.onKeyApplied = { room, rawKey ->
                if (room == currentRoomName) {
                    // The key is sent only for the current room; keys for other rooms are ignored
                    // here.
                    val b64 = Base64.getEncoder().encodeToString(rawKey)
                    sendCommand(GcCommand(cmd = "updateKey", keyB64 = b64))
                }
            }
        }

    /** Suit l'état E2EE des participants (événement `e2eeState`) et redemande la clé de la room si nécessaire. */
    private val e2eeWatchdog = E2EEFailureWatchdog { room -> e2ee?.renewKeyRequest(room) }

    // --- Callbacks d'appel ad-hoc ---
    /** Accepter une invitation ad-hoc. */
    @Volatile
    var onAcceptAdhoc: ((AdhocCallInfoDTO) -> Unit)? = null
    /** Refuser une invitation ad-hoc. */
    @Volatile
    var onDeclineAdhoc: ((AdhocCallInfoDTO) -> Unit)? = null
    /** Quitter un appel ad-hoc en cours (appelé par leave() si l'appel est ad-hoc). */
    @Volatile
    var onLeaveAdhoc: ((String) -> Unit)? = null

    /** Invitation ad-hoc en attente de réponse ; quand non-null, accepter passe par [onAcceptAdhoc]. */
    @Volatile private var pendingAdhocInvite: AdhocCallInfoDTO? = null

    /** Appelé à la fin de l'appel (départ ou fin du sous-processus). */
    @Volatile
    var onTerminated: (() -> Unit)? = null

    /** Appelé avec l'id de l'appel quand l'utilisateur accepte un appel entrant. */
    @Volatile
    var onAccepted: ((groupId: String) -> Unit)? = null

    /** Appel ad-hoc en cours (null hors ad-hoc). */
    @Volatile
    private var currentAdhocId: String? = null

    /** Appel ad-hoc quitté pendant Joining : joinAdhoc doit alors abandonner au lieu d'entrer. */
    @Volatile
    private var cancelledAdhocJoin: String? = null

    /** Room de l'appel en cours (pour oublier sa clé E2EE au départ). */
    @Volatile
    private var currentRoomName: String? = null

    @Volatile
    private var currentGroupId: String? = null

    // --- État du sous-processus ---
    @Volatile
    private var childProcess: Process? = null

    @Volatile
    private var childSocket: Socket? = null

    /** Connexion séparée qui porte les trames vidéo du sous-processus, pour que les trames ne bloquent pas
     *  les commandes et événements. */
    @Volatile
    private var childFrameSocket: Socket? = null

    @Volatile
    private var childWriter: java.io.Writer? = null

    /** Sérialise les écritures de commandes vers le sous-processus, envoyées depuis plusieurs threads. */
    private val cmdLock = Any()

    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "isolated-group-call").apply { isDaemon = true } }

    /** Pose les droits de modération et les rangs (propriétaire > admin > initiateur > membre) d'après les
     *  rôles du groupe et l'initiateur de l'appel. */
    private fun poserDroits(
        groupId: String?,
        initiatorIdIn: String?,
        initiatorModerationRevoked: Boolean,
    ) {
        // A null initiator never matches, so ad-hoc calls without an initiator give no initiator
        // rights.
        estInitiateur = initiatorIdIn != null && initiatorIdIn == myUserId
        var proprio = false
        estAdminOuProprietaire = false
        var map: Map<String, String> = emptyMap()
        if (groupId != null) {
            // A failed member lookup is treated as an empty member list: the user then has no
            // admin or owner rights and only the initiator rule can grant moderation.
            val membres = runCatching { groupsApi.getGroupMembersWithRoles(groupId) }.getOrNull().orEmpty()
            map = membres.associate { it.userId to it.role }
            val monRole = map[myUserId]
            proprio = monRole == "owner"
            estAdminOuProprietaire = proprio || monRole == "admin"
        }
        // If several members have the owner role, the first in the map wins; rangDe still ranks
        // every "owner" role at 3.
        ownerId = map.entries.firstOrNull { it.value == "owner" }?.key
        roles = map
        _initiatorId.value = initiatorIdIn
        _estProprietaire.value = proprio
        _moderationInitiateurRetiree.value = initiatorModerationRevoked
        // roles and ownerId must be assigned before this call, because rangDe reads them.
        monRang = rangDe(myUserId, initiatorIdIn)
        recalculerDroits()
    }

    /** Rang de modération d'un participant (même échelle que [monRang]) : 3 propriétaire, 2 admin,
     *  1 initiateur, 0 membre. */
    private fun rangDe(userId: String, initiatorIdIn: String?): Int {
        val r = roles[userId]
        return when {
            // Owner rank comes from either ownerId or the role, so it still holds if the role text
            // and ownerId disagree.
            userId == ownerId || r == "owner" -> 3
            r == "admin" -> 2
            userId == initiatorIdIn -> 1
            else -> 0
        }
    }

    /** Puis-je modérer ce participant ? Seulement s'il est de rang strictement inférieur au mien. */
    fun peutModererSur(userId: String): Boolean = rangDe(userId, _initiatorId.value) < monRang

    /** Je modère si admin ou propriétaire, ou si je suis l'initiateur et que ma modération n'est pas retirée. */
    private fun recalculerDroits() {
        // Initiator moderation depends on the revoked flag, which roomMetadata events can change
        // during the call; admin and owner rights do not.
        _estModerateur.value = estAdminOuProprietaire || (estInitiateur && !_moderationInitiateurRetiree.value)
    }

    // --- Actions de modération (API REST du serveur) ---

    /** Coupe les micros de tous les participants sauf ceux de `epargnes`. */
    fun couperTousSauf(epargnes: List<String>) {
        val gid = currentGroupId ?: return
        tache {
            val n = groupCallApi.couperTousSauf(gid, epargnes)
            // tryEmit on a 4-slot buffer with no collector drops the notice instead of blocking
            // the worker.
            _avis.tryEmit(
                if (n == null) {
                    S.gc_mod_erreur
                } else {
                    I18n.fmt("gc_mod_coupes_appliques", n)
                },
            )
        }
    }

    /** Rend la parole aux participants `userIds`. */
    fun rendreLaParole(userIds: List<String>) {
        val gid = currentGroupId ?: return
        // An empty list returns before the network call, so no notice is emitted.
        if (userIds.isEmpty()) return
        tache {
            val n = groupCallApi.rendreLaParole(gid, userIds)
            _avis.tryEmit(
                if (n == null) {
                    S.gc_mod_erreur
                } else {
                    I18n.fmt("gc_mod_parole_appliquee", n)
                },
            )
        }
    }

    /** Rend la parole à tous les participants coupés. */
    fun rendreLaParoleATous() {
        val gid = currentGroupId ?: return
        tache {
            val n = groupCallApi.rendreLaParoleATous(gid)
            _avis.tryEmit(
                if (n == null) {
                    S.gc_mod_erreur
                } else {
                    I18n.fmt("gc_mod_parole_appliquee", n)
                },
            )
        }
    }

    /** Retire le droit de modération de l'initiateur. */
    fun retirerModerationInitiateur() {
        val gid = currentGroupId ?: return
        tache {
            if (groupCallApi.retirerModerationInitiateur(gid)) {
                _avis.tryEmit(S.gc_mod_retire_ok)
            } else {
                _avis.tryEmit(S.gc_mod_erreur)
            }
        }
    }

    /** Exécute une action de modération sur le worker ; tout échec est journalisé et signalé via [avis]. */
    private fun tache(block: () -> Unit) {
        // All actions share the single worker thread, so moderation calls queue behind a join or
        // leave still in progress.
        worker.submit {
            runCatching(block).onFailure {
                println("[IsolatedGroupCall] moderation: ${it.message}")
                _avis.tryEmit(S.gc_mod_erreur)
            }
        }
    }

    // ------------------------------------------------------------------
    // TOGGLES (transmis au sous-processus via IPC)
    // ------------------------------------------------------------------
    /** Bascule du micro. Si j'étais coupé par un modérateur, efface l'attribut de coupe et réactive le micro ;
     *  sinon bascule classique. */
    fun toggleMic() {
        if (_coupeParModerateur.value) {
            // An empty value clears the moderator mute attribute before re-enabling the mic, so
            // the two commands go out in that order.
            sendCommand(GcCommand(cmd = "setAttributes", attributes = mapOf(ModerationAttributs.COUPE to "")))
            _coupeParModerateur.value = false
            souhaitMicro = true
            _isMicEnabled.value = true
            sendCommand(GcCommand(cmd = "setMic", on = true))
            return
        }
        // The new value is the inverse of the displayed state; the UI flag is updated before the
        // child confirms anything.
        val enAttente = !_isMicEnabled.value
        souhaitMicro = enAttente
        _isMicEnabled.value = enAttente
        sendCommand(GcCommand(cmd = "setMic", on = enAttente))
    }

    /** Lève ou baisse ma main (attribut `omniia.main` : horodatage pour lever, vide pour baisser). */
    fun basculerMain() {
        val levee = !_maMainLevee.value
        sendCommand(
            GcCommand(
                cmd = "setAttributes",
                attributes = mapOf(ModerationAttributs.MAIN_LEVEE to if (levee) System.currentTimeMillis().toString() else ""),
            ),
        )
        _maMainLevee.value = levee
    }

    /** Bascule de la caméra, transmise au sous-processus. */
    fun toggleCamera() {
        val enAttente = !_isCameraEnabled.value
        _isCameraEnabled.value = enAttente
        sendCommand(GcCommand(cmd = "setCamera", on = enAttente))
    }

    // ------------------------------------------------------------------
    // CYCLE DE VIE
    // ------------------------------------------------------------------
    /** Rejoint un appel de groupe existant. */
    fun join(groupId: String) =
        launch {
            enter(groupId, isInitiator = false) { groupCallApi.join(groupId) }
        }

    /** Démarre un appel de groupe ; la sonnerie sortante joue jusqu'à l'entrée dans la room. */
    fun start(
        groupId: String,
        video: Boolean,
    ) {
        ringer.startOutgoing()
        launch { enter(groupId, isInitiator = true) { groupCallApi.start(groupId, video) } }
    }

    /** Appel de groupe entrant : sonne jusqu'à décroché, refus ou annulation. */
    fun onIncoming(
        groupId: String,
        isVideo: Boolean,
    ) {
        // Un appel déjà en cours ne se re-sonne pas.
        if (_state.value !is GroupCallState.Idle) return
        _state.value =
            GroupCallState.Incoming(groupId, isVideo)
        ringer.startIncoming()
    }

    /** Invitation ad-hoc entrante : titre enrichi du nom de l'initiateur via [nameResolver]. */
    fun onIncomingAdhoc(info: AdhocCallInfoDTO) {
        if (_state.value !is GroupCallState.Idle) return
        pendingAdhocInvite = info
        val titre =
            nameResolver
                ?.invoke(info.initiatorId)
                ?.takeIf { it.isNotBlank() }
        _state.value =
            GroupCallState.Incoming(info.adhocId, info.isVideo, title = titre)
        ringer.startIncoming()
    }

    /** Fin signalée d'un appel entrant ou en cours : quitte l'appel s'il était actif (leave()), sinon arrête
     *  la sonnerie et revient à Idle. */
    fun onIncomingEnded(groupId: String) {
        val cur = _state.value
        // Matching is by id across both Incoming and Active, so an end signal for another call is
        // ignored.
        val curGroup = (cur as? GroupCallState.Incoming)?.groupId ?: (cur as? GroupCallState.Active)?.groupId
        if (curGroup != groupId) return
        ringer.stop()
        if (cur is GroupCallState.Active) leave() else _state.value = GroupCallState.Idle
    }

    /** Accepte l'appel entrant : une invitation ad-hoc passe par [onAcceptAdhoc], sinon on rejoint l'appel de groupe. */
    fun acceptIncoming() {
        val inc = _state.value as? GroupCallState.Incoming ?: return
        ringer.stop()
        // onAccepted runs before the join, with the ad-hoc id for ad-hoc invites.
        onAccepted?.invoke(inc.groupId)
        val adhoc = pendingAdhocInvite
        if (adhoc != null) {
            pendingAdhocInvite = null
            // Joining is set here by hand because the actual join happens elsewhere through
            // onAcceptAdhoc, which is expected to call joinAdhoc later.
            _state.value = GroupCallState.Joining(adhoc.adhocId)
            onAcceptAdhoc?.invoke(adhoc)
        } else {
            join(inc.groupId)
        }
    }

    /** Refuse l'appel entrant ; une invitation ad-hoc est déclinée via [onDeclineAdhoc]. */
    fun dismissIncoming() {
        if (_state.value !is GroupCallState.Incoming) return
        ringer.stop()
        pendingAdhocInvite?.let { onDeclineAdhoc?.invoke(it) }
        pendingAdhocInvite = null
        _state.value = GroupCallState.Idle
    }

    /** L'appel entrant `id` a été pris ou annulé ailleurs : arrête la sonnerie et revient à Idle. */
    fun onTakenElsewhere(id: String) {
        val inc = _state.value as? GroupCallState.Incoming ?: return
        if (inc.groupId != id) return
        ringer.stop()
        pendingAdhocInvite = null
        _state.value = GroupCallState.Idle
    }

    /** Indique si l'appel ad-hoc en cours est `adhocId`. */
    fun isCurrentAdhoc(adhocId: String): Boolean = currentAdhocId == adhocId

    /** Fin de l'appel ad-hoc `adhocId` annoncée par le serveur : invitation qui sonne, jonction ou appel en cours. */
    fun endAdhoc(adhocId: String) {
        // L'invitation terminée ne doit plus être acceptée par le prochain acceptIncoming.
        if (pendingAdhocInvite?.adhocId == adhocId) pendingAdhocInvite = null
        if (isCurrentAdhoc(adhocId) || (_state.value as? GroupCallState.Joining)?.groupId == adhocId) leave()
        else onIncomingEnded(adhocId)
    }

    /** Abandonne une jonction ad-hoc en cours (état Joining). */
    fun abortAdhocJoin() {
        if (_state.value is GroupCallState.Joining) {
            ringer.stop()
            _state.value = GroupCallState.Failed("Appel indisponible")
        }
    }

    fun leave() =
        launch {
            val joining = _state.value as? GroupCallState.Joining
            // Recording the ad-hoc id lets a joinAdhoc already queued behind this task see the
            // cancellation and stay Idle.
            if (joining != null) cancelledAdhocJoin = joining.groupId
            ringer.stop()
            val gid = currentGroupId
            val adhocCourant = currentAdhocId
            // Read from the same field captured just above; both reflect the value at the start of
            // leave.
            val estAdhoc = currentAdhocId != null
            // Demande au sous-processus de se déconnecter ; il est arrêté plus bas par stopChild().
            sendCommand(GcCommand(cmd = "disconnect"))
            // Oublie la clé E2EE de la room avant de quitter côté serveur.
            val roomLeave = currentRoomName
            e2eeWatchdog.onRoomClosed()
            // The key is cleared before the server leave so it is gone even if that call fails.
            if (roomLeave != null) e2ee?.clearKey(roomLeave)
            if (estAdhoc) {
                adhocCourant?.let { onLeaveAdhoc?.invoke(it) }
            } else {
                // A server error during leave is ignored so local cleanup always runs.
                if (gid != null) runCatching { groupCallApi.leave(gid) }
            }
            // stopChild sets childProcess to null first, so the monitor thread's onChildExit
            // returns early and does not fire onTerminated a second time.
            stopChild()
            currentRoomName = null
            currentGroupId = null
            currentAdhocId = null
            pendingAdhocInvite = null
            _videoFrames.value = emptyMap()
            // Réinitialise la modération de l'appel (onChildExit ne le fait plus : stopChild a oublié le processus).
            _coupeParModerateur.value = false
            _maMainLevee.value = false
            _estModerateur.value = false
            _estProprietaire.value = false
            _initiatorId.value = null
            _moderationInitiateurRetiree.value = false
            souhaitMicro = true
            _state.value = GroupCallState.Idle
            // Notifie la fin de l'appel.
            runCatching {
                onTerminated?.invoke()
            }
        }

    // ------------------------------------------------------------------
    // INTERNE
    // ------------------------------------------------------------------
    private fun enter(
        groupId: String,
        isInitiator: Boolean,
        fetch: () -> GroupCallInfoDTO?,
    ) {
        _state.value = GroupCallState.Joining(groupId)
        // currentGroupId is set before fetch so moderation actions and bumpActive can use it as
        // soon as the call connects.
        currentGroupId = groupId
        // fetch runs on the worker thread; an exception from it goes through launch and ends in
        // Failed with its message.
        val info = fetch()
        val lkUrl = info?.lkUrl
        val token = info?.token
        if (info == null || lkUrl == null || token == null) {
            ringer.stop()
            _state.value = GroupCallState.Failed("Appel de groupe indisponible")
            return
        }
        // L'initiateur effectif est celui indiqué par le serveur (`created`).
        poserDroits(groupId, info.initiatorId, info.initiatorModerationRevoked)
        connectToRoom(
            displayId = groupId,
            roomName = info.roomName,
            url = lkUrl,
            token = token,
            isVideo = info.isVideo,
            participants = info.participants,
            isInitiator = info.created,
            adhocId = null,
        )
    }

    /** Rejoint un appel ad-hoc accepté, décrit par son [AdhocCallInfoDTO]. */
    fun joinAdhoc(info: AdhocCallInfoDTO) =
        launch {
            // Droits ad-hoc : pas de groupe, seul l'initiateur modère.
            poserDroits(null, info.initiatorId, false)
            // Jonction annulée pendant Joining : ne pas entrer.
            if (cancelledAdhocJoin == info.adhocId) {
                cancelledAdhocJoin = null
                ringer.stop()
                _state.value = GroupCallState.Idle
                return@launch
            }
            cancelledAdhocJoin = null
            val lkUrl = info.lkUrl
            val token = info.token
            if (lkUrl == null || token == null) {
                ringer.stop()
                _state.value = GroupCallState.Failed("Appel indisponible")
                return@launch
            }
            ringer.stop()
            // Set again because the ringer and state could have been changed while waiting on the
            // worker queue.
            _state.value = GroupCallState.Joining(info.adhocId)
            currentGroupId = info.adhocId
            connectToRoom(
                displayId = info.adhocId,
                roomName = info.roomName,
                url = lkUrl,
                token = token,
                isVideo = info.isVideo,
                participants = info.participants,
                isInitiator = info.initiatorId == myUserId,
                adhocId = info.adhocId,
            )
        }

    /**
     * Obtient la clé E2EE de la room (distribuée par l'initiateur, attendue par les autres avec une nouvelle
     * tentative), lance le sous-processus puis lui envoie `connect`. Sans clé alors qu'un gestionnaire E2EE est
     * présent, l'appel échoue ; sans gestionnaire (`e2ee == null`), la room n'est pas chiffrée.
     */
    private fun connectToRoom(
        displayId: String,
        roomName: String,
        url: String,
        token: String,
        isVideo: Boolean,
        participants: List<String>,
        isInitiator: Boolean,
        adhocId: String?,
    ) {
        // La clé est associée à l'id ad-hoc, ou à l'id du groupe hors ad-hoc.
        val pairsNonlocal = participants.filter { it != myUserId }
        val km = e2ee
        // Ad-hoc calls key on the ad-hoc id; group calls key on displayId, which is the group id
        // for them.
        val groupIdKey = adhocId ?: displayId
        val clef: ByteArray? =
            when {
                km == null -> null
                isInitiator -> km.distributeKey(roomName, groupIdKey, pairsNonlocal)
                else -> km.awaitKey(roomName, groupIdKey, pairsNonlocal) ?: km.awaitKey(roomName, groupIdKey, pairsNonlocal) // une seule nouvelle tentative
            }
        // Gestionnaire E2EE sans clé : échec, jamais de room en clair.
        if (km != null && clef == null) {
            System.err.println("[GroupCall] clé E2EE indisponible (awaitKey timeout) room=${roomName.take(12)}")
            ringer.stop()
            _state.value = GroupCallState.Failed("")
            return
        }
        currentRoomName = roomName
        currentAdhocId = adhocId
        // Micro actif, caméra selon le type d'appel.
        _isMicEnabled.value = true
        _isCameraEnabled.value = isVideo
        // Clé transmise en base64 avec la commande `connect`.
        val cleB64 = clef?.let { Base64.getEncoder().encodeToString(it) }
        // spawnChild() already calls stopChild() on failure, so no half-open sockets or process
        // remain when this returns false.
        if (!spawnChild(isVideo)) {
            System.err.println("[GroupCall] spawn du sous-processus d'appel échoué")
            ringer.stop()
            _state.value = GroupCallState.Failed("")
            return
        }
        // connect is the first command sent; if childWriter is still null, sendCommand silently
        // drops it.
        sendCommand(GcCommand(cmd = "connect", url = url, token = token, isVideo = isVideo, keyB64 = cleB64))
    }

    /**
     * Lance le sous-processus d'appel et attend ses deux connexions sur des sockets loopback à port éphémère
     * (commandes/événements et trames vidéo).
     */
    private fun spawnChild(isVideo: Boolean): Boolean {
        var server: ServerSocket? = null
        var serverFrames: ServerSocket? = null
        return try {
            val loopback = InetAddress.getByName("127.0.0.1")
            // Backlog 1 means only one pending connection is queued; the 15-second soTimeout makes
            // accept() throw if the child never connects, which lands in the catch and returns
            // false.
            server = ServerSocket(0, 1, loopback).apply { soTimeout = 15_000 } // port éphémère
            serverFrames = ServerSocket(0, 1, loopback).apply { soTimeout = 15_000 } // port éphémère séparé (trames)
            val port = server.localPort
            val portFrames = serverFrames.localPort
            val args =
                listOf(
                    GroupCallIpc.CHILD_ARG,
                    port.toString(),
                    portFrames.toString(),
                )
            // Exécutable jpackage s'il existe, sinon la JVM et le classpath courants.
            val appPath = System.getProperty("jpackage.app-path")
            val command =
                if (!appPath.isNullOrBlank() && File(appPath).exists()) {
                    // The packaged launcher is used only if the path exists; otherwise the child
                    // runs on the same JVM and classpath as this process.
                    mutableListOf(appPath).apply { addAll(args) }
                } else {
                    val java = "${System.getProperty("java.home")}/bin/java"
                    mutableListOf(
                        java,
                        "-cp",
                        System.getProperty("java.class.path"),
                        "com.cyvofen.govchat.desktop.MainKt",
                    ).apply { addAll(args) }
                }
            val pb = ProcessBuilder(command)
            // The ports are passed both as arguments and as environment variables; the child may
            // read either.
            pb.environment()[GroupCallIpc.ENV_PORT] = port.toString()
            pb.environment()[GroupCallIpc.ENV_FRAME_PORT] = portFrames.toString()
            pb.redirectOutput(ProcessBuilder.Redirect.INHERIT)
            pb.redirectError(ProcessBuilder.Redirect.INHERIT)
            val proc = pb.start()
            childProcess = proc
            // Order matters: the command socket is accepted before the frame socket, so the child
            // is expected to connect to the IPC port first; each accept waits up to 15 seconds.
            val sock = server.accept()
            val frameSock = serverFrames.accept()
            childSocket = sock
            childFrameSocket = frameSock
            childWriter = sock.getOutputStream().writer(Charsets.UTF_8)

            thread(isDaemon = true, name = "gc-ipc-reader") { readEvents(sock) }
            thread(isDaemon = true, name = "gc-frame-reader") { readFrames(frameSock) }
            thread(isDaemon = true, name = "gc-proc-monitor") {
                onChildExit(proc, proc.waitFor())
            }
            true
        } catch (e: Exception) {
            println("[IsolatedGroupCall] spawn enfant échoué: ${e.message}")
            stopChild()
            false
        } finally {
            // Les serveurs ne servent qu'à accepter les connexions de l'enfant.
            runCatching { server?.close() }
            runCatching { serverFrames?.close() }
        }
    }

    /** Lit les trames vidéo sur la connexion dédiée et les publie en images Compose, par identité. */
    private fun readFrames(sock: Socket) {
        // Frames are read until readFrame returns null (end of stream); a frame that fails to
        // convert is skipped, not fatal.
        val input = DataInputStream(sock.getInputStream().buffered())
        while (true) {
            val f = GroupCallIpc.readFrame(input) ?: break
            runCatching {
                // Format 1 : BGRA, sinon RGBA.
                val type = if (f.format == GroupCallIpc.FMT_BGRA) ColorType.BGRA_8888 else ColorType.RGBA_8888
                val bmp =
                    Bitmap().apply {
                        installPixels(
                            ImageInfo(f.width, f.height, type, ColorAlphaType.OPAQUE),
                            f.rgba,
                            f.width * 4,
                        )
                        setImmutable()
                    }
                // The map is replaced with a new copy rather than mutated, atomically against the
                // events thread, so StateFlow sees a new value; the latest frame per identity wins.
                _videoFrames.update { it + (f.identity to bmp.asComposeImageBitmap()) }
            }
        }
    }

    /** Lit les événements JSON du sous-processus, ligne par ligne, jusqu'à la fin du flux ou une ligne illisible. */
    private fun readEvents(sock: Socket) {
        val reader = sock.getInputStream().bufferedReader(Charsets.UTF_8)
        while (true) {
            // A read error is treated like end of stream; one unparseable line also ends the loop,
            // so later events from the child are no longer handled.
            val line = runCatching { reader.readLine() }.getOrNull() ?: break
            val ev = runCatching { GroupCallIpc.gson.fromJson(line, GcEvent::class.java) }.getOrNull() ?: break
            handleEvent(ev)
        }
    }

    private fun handleEvent(ev: GcEvent) {
        when (ev.evt) {
            "participants" -> {
                val list =
                    ev.participants.orEmpty().map {
                        // Nom d'affichage résolu via [nameResolver], repli sur le nom brut ; vide pour le participant local.
                        val affichage = if (it.isLocal) "" else (nameResolver?.invoke(it.identity) ?: it.name)
                        ParticipantUi(
                            identity = it.identity,
                            name = affichage,
                            isLocal = it.isLocal,
                            isSpeaking = it.isSpeaking,
                            coupe = it.coupe,
                            mainLevee = it.mainLevee,
                        )
                    }

                // État de modération du participant local, répercuté sur les StateFlow exposés.
                val moi = ev.participants.orEmpty().firstOrNull { it.isLocal }
                if (moi != null) {
                    val avant = _coupeParModerateur.value
                    _coupeParModerateur.value = moi.coupe
                    _maMainLevee.value = moi.mainLevee
                    // Only the transition from not muted to muted turns the mic off, so a repeated
                    // participants event does not override a later local change.
                    if (moi.coupe && !avant) _isMicEnabled.value = false // mute micro local.
                    // Parole rendue : rétablit le micro souhaité et le signale.
                    if (!moi.coupe && avant) {
                        _isMicEnabled.value = souhaitMicro
                        _avis.tryEmit(S.gc_mod_parole_rendue)
                    }
                }

                val etat = _state.value
                if (etat is GroupCallState.Active) {
                    // The participants list is applied only in Active; events received while
                    // Joining do not update the state, but the stale-frame pruning below still
                    // runs.
                    _state.value = etat.copy(participants = list)
                }
                // Retire les trames des participants partis.
                val encore = list.map { it.identity }.toHashSet()
                // Any frame whose identity is missing from the latest list is dropped, including
                // all frames when the list is empty.
                _videoFrames.update { v -> v.filterKeys { it in encore } }
            }
            "videoEnded" -> ev.value?.let { identity ->
                _videoFrames.update { it - identity }
            }
            "roomMetadata" -> {
                // Retrait de la modération de l'initiateur lu dans la metadata de la room, puis recalcul de mon droit.
                _moderationInitiateurRetiree.value = ModerationAttributs.lireRetraitModeration(ev.value)
                recalculerDroits()
            }
            "e2eeState" -> {
                val room = currentRoomName
                val id = ev.identity
                val etat = ev.value
                if (room != null && id != null && etat != null) e2eeWatchdog.onParticipantState(room, id, etat)
            }
            "ready" -> { /* rien à faire : l'état suit 'participants'/'state' */ }
            "state" ->
                when (ev.value) {
                    "active" -> bumpActive()
                    "failed" -> {
                        ringer.stop()
                        _state.value = GroupCallState.Failed(ev.reason ?: "Échec de l'appel")
                        stopChild()
                    }
                }
        }
    }

    private fun bumpActive() {
        // Without a current group id (after leave or child exit) a late "active" event is ignored.
        val gid = currentGroupId ?: return
        val courant = _state.value
        // Already Active: returning here keeps the participants list instead of resetting it to
        // empty.
        if (courant is GroupCallState.Active) return
        ringer.stop()
        // Vidéo selon l'appel entrant, sinon selon l'état de la caméra.
        val video =
            (courant as? GroupCallState.Incoming)?.isVideo
                ?: _isCameraEnabled.value
        _state.value =
            GroupCallState.Active(
                groupId = gid,
                roomHandle = 0L,
                isVideo = video,
                participants = emptyList(),
            )
    }

    private fun onChildExit(
        proc: Process,
        code: Int,
    ) {
        // Ignoré si ce n'est plus le processus courant (déjà arrêté par stopChild).
        if (childProcess != proc) return
        println("[IsolatedGroupCall] enfant terminé code=$code (app intacte)")
        ringer.stop()
        childProcess = null
        // Incoming and Failed are left untouched, so a failure message set by the "failed" event
        // stays visible after the child exits.
        if (_state.value is GroupCallState.Active || _state.value is GroupCallState.Joining) {
            _state.value = GroupCallState.Idle
        }
        // Libère le détecteur E2EE et la clé de la room.
        e2eeWatchdog.onRoomClosed()
        currentRoomName?.let { e2ee?.clearKey(it) }
        currentRoomName = null
        currentGroupId = null
        currentAdhocId = null
        pendingAdhocInvite = null
        _videoFrames.value = emptyMap()
        // Réinitialise la modération de l'appel.
        _coupeParModerateur.value = false
        _maMainLevee.value = false
        _estModerateur.value = false
        _estProprietaire.value = false
        _initiatorId.value = null
        _moderationInitiateurRetiree.value = false
        souhaitMicro = true
        cleanupSocket()
        // Notifie la fin de l'appel.
        runCatching { onTerminated?.invoke() }
    }

    private fun sendCommand(cmd: GcCommand) {
        // Without a connected child, commands are dropped; toggles then change only the local UI
        // flags.
        val w = childWriter ?: return
        // Une ligne par commande, écrite sous [cmdLock] ; une erreur d'écriture est ignorée.
        synchronized(cmdLock) { runCatching { GroupCallIpc.writeLine(w, cmd) } }
    }

    private fun stopChild() {
        // Sockets are closed first so the reader threads stop; the process is forgotten before it
        // is ended, so the monitor thread's onChildExit sees it is no longer current; then the
        // child gets two seconds to exit before it is killed.
        cleanupSocket()
        val proc = childProcess
        childProcess = null
        proc?.let { p ->
            runCatching {
                if (p.isAlive) {
                    p.destroy()
                    // destroy is a polite request; destroyForcibly runs only if the process is
                    // still alive after the wait.
                    if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly()
                }
            }
        }
    }

    private fun cleanupSocket() {
        runCatching { childSocket?.close() }
        runCatching { childFrameSocket?.close() }
        childSocket = null
        childFrameSocket = null
        childWriter = null
    }

    private fun launch(block: () -> Unit) {
        worker.submit {
            runCatching(block).onFailure { e ->
                println("[IsolatedGroupCall] erreur: ${e.message}")
                ringer.stop()
                // Any uncaught error in a lifecycle task leaves the call in Failed with the
                // exception message, and stops ringing.
                _state.value = GroupCallState.Failed(e.message ?: "Erreur appel de groupe")
            }
        }
    }
}
