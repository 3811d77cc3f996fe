package com.cyvofen.govchat.desktop.chat

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.cyvofen.govchat.data.remote.model.AdhocCallInfoDTO
import com.cyvofen.govchat.data.remote.model.ContactSnapshot
import com.cyvofen.govchat.data.remote.model.DeviceInfo
import com.cyvofen.govchat.data.remote.model.FileAttachment
import com.cyvofen.govchat.data.remote.model.GroupSnapshot
import com.cyvofen.govchat.data.remote.model.ServerInfoDTO
import com.cyvofen.govchat.data.remote.model.SyncCallTaken
import com.cyvofen.govchat.data.remote.model.SyncMessage
import com.cyvofen.govchat.data.remote.model.SyncRequest
import com.cyvofen.govchat.data.remote.model.SyncRetry
import com.cyvofen.govchat.data.remote.model.SyncSent
import com.cyvofen.govchat.desktop.call.CallWaiting
import com.cyvofen.govchat.desktop.call.CallWaitingCoordinator
import com.cyvofen.govchat.desktop.call.DesktopCallController
import com.cyvofen.govchat.desktop.call.DesktopCallRingNotifier
import com.cyvofen.govchat.desktop.call.adhoc.DesktopAdhocCallController
import com.cyvofen.govchat.desktop.call.group.DesktopCallE2EEKeyManager
import com.cyvofen.govchat.desktop.call.group.IsolatedGroupCallController
import com.cyvofen.govchat.desktop.call.group.GroupCallState
import com.cyvofen.govchat.desktop.call.group.hasActiveWindow
import com.cyvofen.govchat.desktop.chat.ChatWebSocketClient.WsFrame
import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.groupe.NiveauAppelGroupe
import com.cyvofen.govchat.desktop.i18n.I18n
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.net.ApiClient
import com.cyvofen.govchat.desktop.net.BlockApi
import com.cyvofen.govchat.desktop.net.DevicesApi
import com.cyvofen.govchat.desktop.net.GroupCallApi
import com.cyvofen.govchat.desktop.net.GroupsApi
import com.cyvofen.govchat.desktop.net.InviteApi
import com.cyvofen.govchat.desktop.net.KeysApi
import com.cyvofen.govchat.desktop.net.MediaApi
import com.cyvofen.govchat.desktop.net.MessagesApi
import com.cyvofen.govchat.desktop.net.ProfileApi
import com.cyvofen.govchat.desktop.net.UsersApi
import com.cyvofen.govchat.desktop.net.WebRtcApi
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.cyvofen.govchat.desktop.provisioning.SessionStore
import com.cyvofen.govchat.desktop.signal.DesktopCryptoEngine
import com.cyvofen.govchat.desktop.signal.DesktopSealedSender
import com.cyvofen.govchat.desktop.signal.DesktopSignalProtocolStore
import com.cyvofen.govchat.desktop.ui.CallRecord
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * ChatController — C'est le "chef d'orchestre" principal de l'application de chat.
 * Il ne fait pas lui-même les tâches lourdes, mais il demande aux autres composants (Crypto, Réseau, DB) de les faire.
 * Son rôle principal est de recevoir les messages chiffrés, de les envoyer au déchiffreur, puis de dire à l'interface graphique de se mettre à jour.
 *
 * Private, so instances come only from create(), which wires the identity hook and calls start().
 */
class ChatController private constructor(
    // L'identité de l'utilisateur connecté (ses infos persistées au login)
    val session: PersistedSession,
    // La base de données locale chiffrée
    private val db: DesktopSecureDb,
    // Le stockage des messages
    private val messages: MessageStore,
    // Le moteur de chiffrement de bout en bout (gère les clés et protège les conversations)
    private val engine: DesktopCryptoEngine,
    serverBaseUrl: String,
) {

    enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }
    sealed interface SendState {
        data object Idle : SendState
        data object Sending : SendState
        data class Sent(val messageId: String) : SendState
        data class Error(val message: String) : SendState
    }
    /** Typing or voice-recording indicator for one peer. */
    data class Typing(val peerId: String, val recording: Boolean)
    /** Progress and phase of one in-flight attachment transfer. */
    data class Transfer(val progress: Float, val phase: String)

    // Un traducteur automatique (JSON) pour transformer le texte en objets ou l'inverse
    private val gson = Gson()

    private val _transfers = MutableStateFlow<Map<String, Transfer>>(emptyMap())
    /** Transferts en cours, par clé. Chaque `putTransfer` produit une valeur de map
     *  fraîche (`_transfers.value + ...`) — jamais de mutation en place. */
    val transfers: StateFlow<Map<String, Transfer>> = _transfers.asStateFlow()
    private fun putTransfer(key: String, progress: Float, phase: String) {
        val cur = _transfers.value[key]
        // Ignore les mises à jour sans changement de phase ni de pourcentage.
        if (cur != null && cur.phase == phase && (progress * 100).toInt() == (cur.progress * 100).toInt()) return
        // A fresh map is assigned so StateFlow sees a new value. Mutating a shared map in place
        // would keep the same reference and no collector would be notified.
        _transfers.value = _transfers.value + (key to Transfer(progress, phase))
    }
    private fun clearTransfer(key: String) { _transfers.value = _transfers.value - key }

    // ── Anti-déchaînement de demandes de clés ─────────────────────────────────
    // Quand la clé d'un expéditeur manque dans un groupe, on la lui redemande. Si plusieurs messages arrivent très vite, cela provoquerait une tempête de demandes. Cette mémoire retient quand on a déjà demandé la clé pour ce couple groupe+expéditeur, et impose une attente (keyRequestCooldownMs) avant d'oser redemander.
    // Horodatage des dernières demandes de clé (délai minimal : 30 s).
    private val keyRequestAt = ConcurrentHashMap<String, Long>()
    /**
     * A key request for the same key within 30,000 ms of the previous one is expected to be
     * skipped.
     */
    private val keyRequestCooldownMs = 30_000L
    // Horodatage des dernières relances (délai minimal : 1 h).
    private val selfRetryAt = ConcurrentHashMap<Int, Long>()
    /**
     * 60 × 60,000 ms = 3,600,000 ms, which is one hour between retries for the same id.
     */
    private val selfRetryCooldownMs = 60L * 60_000L

    // État de connexion
    private val _connection = MutableStateFlow(ConnectionState.CONNECTING)
    val connection: StateFlow<ConnectionState> = _connection.asStateFlow()

    private val _conversations = MutableStateFlow<List<MessageStore.ConversationSummary>>(emptyList())
    val conversations: StateFlow<List<MessageStore.ConversationSummary>> = _conversations.asStateFlow()

    /** Historique des appels. */
    private val _callHistory = MutableStateFlow<List<MessageStore.StoredMessage>>(emptyList())
    val callHistory: StateFlow<List<MessageStore.StoredMessage>> = _callHistory.asStateFlow()

    /** Notifications à afficher. */
    private val _notifications = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val notifications: SharedFlow<String> = _notifications.asSharedFlow()

    private val _activePeer = MutableStateFlow<String?>(null)
    val activePeer: StateFlow<String?> = _activePeer.asStateFlow()
    private val _activeMessages = MutableStateFlow<List<MessageStore.StoredMessage>>(emptyList())
    val activeMessages: StateFlow<List<MessageStore.StoredMessage>> = _activeMessages.asStateFlow()

    /** Pagination de la conversation active : on charge les N plus récentes, et l'utilisateur
     *  « charge plus » pour remonter. */
    private val messagePage = 50
    @Volatile private var activeWindow = messagePage

    private fun reloadActive(peerId: String) {
        _activeMessages.value = messages.recentMessages(peerId, activeWindow)
    }

    /** Agrandit la fenêtre d'une page si la précédente était pleine. */
    fun loadOlderActive() {
        val peer = _activePeer.value ?: return
        // A page smaller than the window means the oldest message is already loaded, so growing
        // further would only repeat the same query. With a window of 50 and 37 messages shown, the
        // call returns. With 50 shown, the window becomes 100.
        if (_activeMessages.value.size < activeWindow) return
        // The volatile field is read and then written without a lock, so two concurrent calls can
        // both read 50 and both write 100. The window only moves forward one page at a time.
        activeWindow += messagePage
        reloadActive(peer)
    }

    private val _sendState = MutableStateFlow<SendState>(SendState.Idle)
    val sendState: StateFlow<SendState> = _sendState.asStateFlow()

    /**
     * The refresh callback persists the new token before handing it to the socket, so a restart
     * reloads the same token the live connection uses; it refers to ws, which is assigned later,
     * so it must not fire during construction.
     */
    private val apiClient = ApiClient(serverBaseUrl, session.sessionToken, onTokenRenewed = { jeton ->
        // Persiste le nouveau jeton puis le transmet au WebSocket
        SessionStore.updateSessionToken(db, jeton)
        ws.updateSessionToken(jeton)
    })
    private val directoryStore = DirectoryStore(db)
    private val usersApi = UsersApi(apiClient)
    private val groupsApi = GroupsApi(apiClient)
    private val groupStore = GroupStore(db)
    private val keysApi = KeysApi(apiClient)
    private val devicesApi = DevicesApi(apiClient)
    private val inviteApi = InviteApi(apiClient)
    private val blockApi = BlockApi(apiClient)
    private val profileApi = ProfileApi(apiClient)
    // Contrôleur d'appel de groupe isolé (module desktop/call/group).
    val groupCallController = IsolatedGroupCallController(apiClient, session.userId)
    // Minuteurs de conversation persistés.
    private val convTtlStore = ConvTtlStore(db)
    // Mon nom d'affichage (compte).
    private val _myDisplayName = MutableStateFlow("")
    val myDisplayName: StateFlow<String> = _myDisplayName.asStateFlow()
    private val attachments = AttachmentService(MediaApi(apiClient))
    // Vérification de sécurité (empreintes + statut vérifié).
    private val verification = VerificationManager(engine, db)
    // Brouillons par conversation.
    private val drafts = DraftStore(db)
    // Préférences utilisateur persistées (accusés de lecture, saisie, auto-veil, TTL global).
    private val settingsStore = SettingsStore(db)
    val settings: StateFlow<SettingsStore.Settings> = settingsStore.settings
    val activeVerified: StateFlow<Boolean> = verification.activeVerified

    /** Empreintes pour la vérification de sécurité. */
    fun myFingerprint(): String = verification.myFingerprint()
    fun contactFingerprint(peerId: String): String? = verification.contactFingerprint(peerId)
    /** Marque le pair comme vérifié. */
    fun markVerified(peerId: String) { verification.markVerified(peerId, peerId == _activePeer.value) }

    // ─── Auto-veil (verrouillage après inactivité) ───
    // Horodatage de la dernière activité utilisateur.
    @Volatile private var lastActivityMs = System.currentTimeMillis()
    private val _autoLockEvents = MutableStateFlow(0)
    /** Compteur des verrouillages automatiques. */
    val autoLockEvents: StateFlow<Int> = _autoLockEvents.asStateFlow()

    /** Répertoire résolu (identifiant → entrée). */
    private val _directory = MutableStateFlow<Map<String, DirectoryStore.Entry>>(directoryStore.all())
    val directory: StateFlow<Map<String, DirectoryStore.Entry>> = _directory.asStateFlow()
    /** Carnet de contacts. */
    private val _contacts = MutableStateFlow<List<DirectoryStore.Entry>>(directoryStore.contacts())
    val contacts: StateFlow<List<DirectoryStore.Entry>> = _contacts.asStateFlow()
    /** Groupes dont je suis membre. */
    private val _groups = MutableStateFlow<List<GroupStore.Group>>(groupStore.all())
    val groups: StateFlow<List<GroupStore.Group>> = _groups.asStateFlow()

    /** État des appels en cours (salles de groupe et appels P2P). */
    private val groupCallStatusApi = GroupCallApi(apiClient)
    private val _sallesEnAppel = MutableStateFlow<Map<String, String>>(emptyMap())   // roomId -> appelId
    val sallesEnAppel: StateFlow<Map<String, String>> = _sallesEnAppel.asStateFlow()
    private val _appelsP2P = MutableStateFlow<Map<String, String>>(emptyMap())        // peerId -> appelId
    val appelsP2P: StateFlow<Map<String, String>> = _appelsP2P.asStateFlow()
    // Informations serveur.
    private val _serverInfo = MutableStateFlow<ServerInfoDTO?>(null)
    val serverInfo: StateFlow<ServerInfoDTO?> = _serverInfo.asStateFlow()
    @Volatile private var groupCallPolling = true

    // ─── Indicateur de saisie (éphémère, non persisté) ───
    private val _typing = MutableStateFlow<Typing?>(null)
    val typing: StateFlow<Typing?> = _typing.asStateFlow()
    // ── Émission de « je tape… » sur un planificateur dédié (fil démon).
    private val typingToken = AtomicLong(0)
    /**
     * The emitter thread is a daemon, so a pending stop task does not keep the JVM alive at exit.
     */
    private val typingScheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "typing-emit").apply { isDaemon = true }
    }
    @Volatile private var typingStopFuture: ScheduledFuture<*>? = null
    @Volatile private var lastTypingSentMs = 0L

    // Les composants réseau et d'appel pilotés depuis ce contrôleur
    // ─── WebSocket + émission ───
    private val ws = ChatWebSocketClient(serverBaseUrl, session.sessionToken, session.userId, session.deviceName, ::onEvent)
    // Journal des envois non acquittés.
    private val journal = JournalDesEnvois(db)
    // L'envoyeur des messages
    /**
     * Group sends go through the same SesameSender, and so through the same unacknowledged-send
     * journal, as one-to-one sends.
     */
    private val sender = SesameSender(session.userId, session.deviceId, engine, keysApi, MessagesApi(apiClient), journal)
    private val groupSender = GroupSender(session.userId, engine, sender, keysApi, groupStore, MessagesApi(apiClient))
    // Les codes secrets pour les appels vidéo
    // Clés E2EE des appels (1-à-1 et groupe), transmises via l'émetteur Sesame.
    // [membersOf : groupe → ses membres].
    private val callE2EE = DesktopCallE2EEKeyManager(
        sender, session.userId, membersOf = { groupStore.get(it)?.members ?: emptyList() },
    ).also {
        // The group controller is given the same E2EE key manager and a name lookup into the
        // current directory snapshot. Names are resolved on each call, so a directory update
        // applies without rewiring.
        groupCallController.e2ee = it
        groupCallController.nameResolver = { id -> _directory.value[id]?.displayName }
    }

    @Volatile private var callWaiting: CallWaitingCoordinator? = null

    val callController = DesktopCallController(
        ws,
        WebRtcApi(apiClient),
        { peerId -> _directory.value[peerId]?.displayName ?: peerId.take(8) },
        ::sendCallTakenSync,
        isOtherCallActive = { groupCallController.state.value.hasActiveWindow },
        // Un appel 1-à-1 terminé n'est plus vivant pour ce pair.
        onCallEnded = { peerId, _, _, _, _ ->
            _appelsP2P.value = _appelsP2P.value - peerId
        },
        // Un second appelant pendant un appel devient un double appel au lieu d'un HANGUP.
        onIncomingWhileBusy = { senderId, sdp, isVideo -> callWaiting?.offerWhileBusy(senderId, sdp, isVideo) ?: false },
    ).also {
        // Direct calls and group calls both report their end to the same coordinator, so a waiting
        // call can be offered once either one finishes.
        it.onTerminated = { callWaiting?.onActiveCallEnded() }
    }

    private val adhocCallController = DesktopAdhocCallController(apiClient, callE2EE).also { adhoc ->
        adhoc.onIncomingInvite = { info ->
            // Pendant un appel, l'invitation devient un double appel (ou est déclinée).
            if (callWaiting?.anyCallActive() == true) callWaiting?.adhocWhileBusy(info)
            else groupCallController.onIncomingAdhoc(info)
        }
        adhoc.onJoinReady = { info -> handleAdhocJoinReady(info) }
        adhoc.onEnded = { adhocId ->
            callWaiting?.cancelWaiting(adhocId)
            groupCallController.endAdhoc(adhocId)
        }
        adhoc.onAcceptFailed = { groupCallController.abortAdhocJoin() }
        groupCallController.onAcceptAdhoc = { info -> adhoc.accept(info) }
        groupCallController.onDeclineAdhoc = { info -> adhoc.decline(info) }
        groupCallController.onLeaveAdhoc = { adhocId -> adhoc.leave(adhocId) }
        groupCallController.onTerminated = { callWaiting?.onActiveCallEnded() }
        // Accepting a call in the UI, whether a group room or a call hung up elsewhere, goes to
        // the ring notifier with the room or call id so the ringing can stop.
        groupCallController.onAccepted = { roomId -> DesktopCallRingNotifier.decrocheParUi(roomId) }
        callController.onForeignHangup = { callId -> DesktopCallRingNotifier.decrocheParUi(callId) }
        callWaiting = CallWaitingCoordinator(
            callController, groupCallController, adhoc, ws,
            { peerId -> _directory.value[peerId]?.displayName ?: peerId.take(8) },
            { roomId -> groupTitle(roomId) },
        ).also {
            it.onSwitchAccepted = { peerId ->
                _activePeer.value = peerId
                reloadActive(peerId)
            }
        }
    }

    /**
     * This relies on declaration order. callWaiting is assigned inside the also block of
     * adhocCallController, which is initialised just above, so it is not null here. Moving this
     * property above that initialiser would throw a NullPointerException during construction.
     */
    val waitingCall: StateFlow<CallWaiting?> = callWaiting!!.waiting

    private var recordingHeartbeat: ScheduledFuture<*>? = null
    @Volatile private var contactsSynced = false
    @Volatile private var groupsSynced = false
    private val retryRequested: MutableSet<String> = Collections.synchronizedSet(HashSet())
    // Fenêtre de renvoi par pair demandeur (RETRY_REQUEST reçus).
    private val fenetresDeRenvoi = ConcurrentHashMap<String, EtatFenetreRenvoi>()
    private val prematureAcks = PrematureAcks()

    /** Active ou désactive les accusés de lecture. */
    fun setReadReceipts(value: Boolean) = settingsStore.setReadReceipts(value)

    /** Active ou désactive l'émission « je tape… ». */
    fun setTypingIndicator(value: Boolean) = settingsStore.setTypingIndicator(value)

    /** Délai d'auto-veil en minutes. */
    fun setAutoLockMinutes(value: Int) = settingsStore.setAutoLockMinutes(value)

    /** Minuteur global par défaut (persisté). */
    fun setGlobalTtl(ttlMs: Long) = settingsStore.setGlobalTtl(ttlMs)

    /** Minuteur d'une conversation (persisté). */
    fun setConvTtl(peerId: String, ttlMs: Long) = convTtlStore.set(peerId, ttlMs)
    /**
     * Zero stands for no timer set for this conversation. effectiveTtl is the one that falls back
     * to the global default.
     */
    fun getConvTtl(peerId: String): Long = convTtlStore.get(peerId) ?: 0L
    /** TTL effectif d'une conversation. */
    fun effectiveTtl(peerId: String): Long = convTtlStore.effective(peerId, settingsStore.current.globalTtlMs)

    fun markUnverified(peerId: String) {
        // The second argument tells the verification manager whether this peer is the open
        // conversation.
        verification.markUnverified(peerId, peerId == _activePeer.value)
    }

    private fun markActivity() {
        lastActivityMs = System.currentTimeMillis()
    }

    private fun startGroupCallPoller() {
        thread(isDaemon = true, name = "group-call-poll") {
            while (groupCallPolling) {
                for (g in _groups.value) {
                    // Re-checked inside the loop so that stopping polling does not wait for every
                    // status request.
                    if (!groupCallPolling) break
                    // A failed status request counts as no call for that group rather than ending
                    // the loop.
                    val st = runCatching { groupCallStatusApi.status(g.groupId) }.getOrNull()
                    // Only groups with at least one participant appear, keeping the call id already
                    // known (empty until a CALL_EVENT supplies it). Groups without a call drop out;
                    // other entries are left as they are.
                    _sallesEnAppel.value = if (st != null && st.participants.isNotEmpty())
                        _sallesEnAppel.value + (g.groupId to (_sallesEnAppel.value[g.groupId] ?: ""))
                    else _sallesEnAppel.value - g.groupId
                }
                // Poll every 30 s. An interrupt during sleep is swallowed, and the loop keeps
                // running while groupCallPolling is true.
                runCatching { Thread.sleep(30_000L) }
            }
        }
    }

    /** Désignation lisible d'un groupe (son nom, à défaut nom du répertoire, à défaut un préfixe). */
    fun groupTitle(groupId: String): String =
        groupStore.get(groupId)?.name?.takeIf { it.isNotBlank() }
            ?: directoryStore.get(groupId)?.displayName?.takeIf { it.isNotBlank() }
            ?: groupId.take(8)

    fun answerWaitingCall() { callWaiting?.answer() }

    fun rejectWaitingCall() { callWaiting?.reject() }

    fun start() {
        refreshDirectory()
        refreshConversations()
        syncGroups()
        // Résout notre nom affiché auprès du serveur, en arrière-plan.
        thread(isDaemon = false, name = "resolve-self-name") {
            usersApi.displayName(session.userId)?.let { _myDisplayName.value = it }
        }
        // Résout les noms des conversations existantes.
        _conversations.value.forEach { summary -> ensureName(summary.peerId) }
        // Initialise le Sealed Sender (initialisation en arrière-plan).
        engine.enableSealedSender(session.userId, apiClient)
        // Key setup runs off the calling thread. A non-daemon thread keeps the process alive until
        // it finishes.
        thread(isDaemon = false, name = "sealed-init") { engine.initSealedSender() }
        // Réapprovisionnement des prekeys et, au besoin, rotation du prekey signé.
        replenishKeysIfNeeded()
        rotateSignedPreKeyIfNeeded()
        ws.start()
        refreshContacts()
        startGroupCallPoller()
        // Verrou automatique + purge des messages éphémères + rafraîchissement, périodiques.
        typingScheduler.scheduleAtFixedRate({
            val mins = settingsStore.current.autoLockMinutes
            // A value of 0 disables auto-lock. Minutes are converted to milliseconds, so 5 minutes
            // means 300,000 ms of inactivity. The counter is bumped on every 30 s tick while the
            // idle time stays past the limit.
            if (mins > 0 && System.currentTimeMillis() - lastActivityMs >= mins * 60_000L) {
                // Observers react to the counter changing, not to its value.
                _autoLockEvents.value = _autoLockEvents.value + 1
            }
            messages.purgeExpired()
            refreshConversations()
            _activePeer.value?.let { reloadActive(it) }
            rotateSignedPreKeyIfNeeded()   // no-op si pas échu
        }, 30, 30, java.util.concurrent.TimeUnit.SECONDS)
    }

    /**
     * Rotation périodique du prekey signé, au plus tous les 2 jours. Best‑effort : un échec
     * laisse la date de dernière rotation inchangée.
     */
    private fun rotateSignedPreKeyIfNeeded() {
        val intervalMs = SIGNED_PREKEY_ROTATION_MS
        val now = System.currentTimeMillis()
        val last = db.kvGet("spk_rotated_at")?.toLongOrNull()
        // The first run only records the current time as the starting point, so the first rotation
        // happens two days later, never right away.
        if (last == null) { db.kvPut("spk_rotated_at", now.toString()); return }  // amorce, rien à faire
        // The interval is 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms. Until it has passed, this
        // returns at once, which makes the 30-second periodic call cheap.
        if (now - last < intervalMs) return
        thread(isDaemon = false, name = "rotate-spk") {
            val ok = runCatching {
                engine.rotateSignedPreKey { req -> keysApi.uploadSignedPreKey(req) }
            }.getOrDefault(false)
            // The time stored is the one taken before the upload started. It is only written on
            // success, so a failed or thrown upload is retried on the next scheduled pass.
            if (ok) db.kvPut("spk_rotated_at", now.toString())
            else System.err.println("rotation signed prekey: upload échec")
        }
    }

    /**
     * Charge la liste des appareils dans un thread dédié (appel HTTP bloquant)
     * et la transmet à [onResult].
     */
    fun loadDevices(onResult: (List<DeviceInfo>) -> Unit) {
        thread(isDaemon = false, name = "load-devices") {
            // onResult is called on the background thread, not on the caller's thread.
            onResult(devicesApi.list())
        }
    }

    /** Efface toutes les conversations locales (réglages). */
    fun clearMessages() {
        messages.clearAll()
        _activeMessages.value = emptyList()
        refreshConversations()
    }

    /** Taille (octets) de la base chiffrée locale. */
    fun dbSizeBytes(): Long = SessionStore.dbSizeBytes()

    /** Espace consommé par les fichiers pièces jointes téléchargés (octets). */
    fun downloadedFilesSizeBytes(): Long = attachments.downloadedSizeBytes()

    /** Supprime les fichiers pièces jointes téléchargés. */
    fun clearDownloadedFiles() = attachments.clearDownloaded()

    fun openConversation(peerId: String) {
        // Surrounding whitespace is removed. An empty or blank id returns without changing the
        // active conversation.
        val target = peerId.trim().ifEmpty { return }
        markActivity()
        _activePeer.value = target
        verification.refreshActive(target)
        // Accusés de lecture : si l'option est activée, un ACK « read » est renvoyé pour chaque
        // message entrant non lu. Les ids sont capturés AVANT markRead.
        if (settingsStore.current.readReceipts) {
            // Collect the unread incoming ids before markRead below clears them, or no read
            // acknowledgement would be sent. Nothing is sent when read receipts are turned off.
            // The ACK goes to each message's author (in a group, not the group id).
            messages.unreadIncomingIds(target).forEach { id -> ws.sendAckRead(messages.messageById(id)?.senderId ?: target, id) }
        }
        messages.markRead(target)
        // Opening a conversation always starts back at the default window of the most recent
        // messages.
        activeWindow = messagePage
        reloadActive(target)
        refreshConversations()
        ensureName(target)
    }
    fun closeConversation() {
        // Already closed: skip updating the flows again.
        if (_activePeer.value == null) return
        _activePeer.value = null
        _activeMessages.value = emptyList()
        activeWindow = messagePage
    }
    fun onTyping(text: String) {
        val peer = _activePeer.value ?: return
        markActivity()
        if (!settingsStore.current.typingIndicator) return
        if (text.isBlank()) { stopTyping(peer); return }
        // « start » émis au plus une fois / 2 s.
        val now = System.currentTimeMillis()
        // Throttle: "start" goes out at most once every 2 s. For example, keystrokes at 0, 1.5 and
        // 2.1 s send "start" at 0 and 2.1 s only. The value 0 means idle, so the next keystroke
        // sends immediately.
        if (now - lastTypingSentMs > TYPING_HEARTBEAT_MS) {
            ws.sendActivity(peer, recording = false, starting = true)
            lastTypingSentMs = now
        }
        // Re-planifie un « stop » après 3 s d'inactivité de frappe.
        typingStopFuture?.cancel(false)
        typingStopFuture = typingScheduler.schedule({
            ws.sendActivity(peer, recording = false, starting = false)
            // Resetting to idle lets the next keystroke send a fresh "start" at once.
            lastTypingSentMs = 0L
        }, TYPING_STOP_DELAY_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
    }
    private fun stopTyping(peer: String) {
        typingStopFuture?.cancel(false); typingStopFuture = null
        // A "stop" is only sent if a "start" was sent and not yet closed, so clearing an empty
        // field stays silent.
        if (lastTypingSentMs != 0L) {
            ws.sendActivity(peer, recording = false, starting = false)
            lastTypingSentMs = 0L
        }
    }
    fun onRecordingVoice(active: Boolean) {
        val peer = _activePeer.value ?: return
        markActivity()
        // Any previous heartbeat is cancelled first, even when the indicator setting is off, so a
        // heartbeat never outlives the recording or a change of setting.
        recordingHeartbeat?.cancel(false); recordingHeartbeat = null
        if (!settingsStore.current.typingIndicator) return
        if (active) {
            ws.sendActivity(peer, recording = true, starting = true)
            // Rafraîchit l'indicateur toutes les ~2 s tant que l'enregistrement continue.
            recordingHeartbeat = typingScheduler.scheduleAtFixedRate({
                // runCatching keeps a failed send from throwing. A thrown exception would silently
                // cancel every later run of a fixed-rate task.
                runCatching { ws.sendActivity(peer, recording = true, starting = true) }
            }, TYPING_HEARTBEAT_MS, TYPING_HEARTBEAT_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
        } else {
            ws.sendActivity(peer, recording = true, starting = false)
        }
    }
    fun draftFor(peerId: String): String = drafts.get(peerId)
    fun saveDraft(peerId: String, text: String) = drafts.save(peerId, text)
    /**
     * A reply preview is at most 100 characters on one line. Attachments and known system markers
     * map to localized labels, and other system messages show their text without the prefix.
     */
    private fun replyPreviewOf(msg: MessageStore.StoredMessage): String = when {
        msg.content.startsWith("FILE:") -> S.msg_preview_attachment
        msg.content == SYSTEM_IDENTITY_RESET -> S.home_identity_reset
        msg.content == SYSTEM_DECRYPT_FAILED -> S.home_decrypt_failed
        msg.content.startsWith("SYSTEM:") -> msg.content.removePrefix("SYSTEM:")
        else -> msg.content.take(100).replace("\n", " ")
    }

    /**
     * Envoie un message texte au pair actif (1:1 ou groupe), puis le
     * synchronise vers les autres appareils si l'envoi aboutit.
     *
     * [replyTo] (optionnel) : en-tête `RPL:<refMessageId>:<auteurId>:<previewB64>\n`
     * devant le corps. L'aperçu et l'auteur de la citation sont persistés
     * localement avec le message.
     */
    fun sendMessage(text: String, replyTo: MessageStore.StoredMessage? = null) {
        val peer = _activePeer.value ?: return
        val content = text.trim()
        if (content.isEmpty()) return

        markActivity()
        stopTyping(peer) // arrête l'indicateur pour ce pair

        // Each send gets a fresh UUID, and retryMessage later reuses it, so the status updates and
        // the sync broadcast always refer to this same local row.
        val messageId = java.util.UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()
        val ttlMs = effectiveTtl(peer) // expiration par pair
        val transferLocked = transferLockedDefault(peer)
        // Aperçu de citation, calculé à l'envoi et persisté tel quel.
        val replyPreview = replyTo?.let { replyPreviewOf(it) }
        val replyToUserId = replyTo?.let { resolveReplySender(it.senderId) }
        // En-tête RPL devant le corps ; l'en-tête TL éventuel est ajouté
        // ensuite, devant lui.
        var bodyToSend = content
        if (replyTo != null) {
            // When no preview is computed, the empty string is encoded, so the header still has
            // all four colon-separated fields, with an empty last field.
            val previewB64 = java.util.Base64.getEncoder()
                .encodeToString((replyPreview ?: "").toByteArray(Charsets.UTF_8))
            bodyToSend = "RPL:${replyTo.messageId}:${replyTo.senderId}:$previewB64\n$bodyToSend"
        }
        // En-tête TL : porté par le corps envoyé ; la copie locale garde
        // l'indicateur sans l'en-tête.
        if (transferLocked) {
            bodyToSend = "TL\n$bodyToSend"
        }
        // expiresAt dès l'enregistrement local (l'horloge démarre à l'envoi).
        messages.insert(
            MessageStore.StoredMessage(
                messageId = messageId,
                peerId = peer,
                senderId = session.userId,
                content = content, // affichage local sans les en-têtes
                outgoing = true,
                timestamp = timestamp,
                status = 0, // en cours
                expiresAt = if (ttlMs > 0) timestamp + ttlMs else null,
                replyToId = replyTo?.messageId,
                replyToContent = replyPreview,
                replyToSender = replyToUserId,
                transferLocked = transferLocked,
            ),
        )
        refresh(peer)
        // Sending is set after the local insert and refresh, so the pending row is already
        // visible.
        _sendState.value = SendState.Sending

        // The group or 1:1 route is decided once, before the thread starts. A group created or
        // removed during the send does not change the route.
        val isGroup = groupStore.get(peer) != null
        thread(name = "chat-send") {
            // This is a val assigned exactly once in each branch, so both paths must settle it
            // before the status update below.
            val sent: Boolean
            var failReason: String? = null
            if (isGroup) {
                val groupReport = groupSender.send(peer, bodyToSend.toByteArray(Charsets.UTF_8), messageId, timestamp, ttlMs)
                if (groupReport is GroupSender.Result.Sent) {
                    broadcastSyncSent(peer, messageId, timestamp, bodyToSend, isGroup = true, ttlMs = ttlMs)
                } else {
                    failReason = groupSendErrorReason(groupReport)
                }
                sent = groupReport is GroupSender.Result.Sent
            } else {
                val result = sender.send(peer, bodyToSend.toByteArray(Charsets.UTF_8), timestamp, messageId, ttlMs)
                if (result is SesameSender.Result.Sent) {
                    broadcastSyncSent(peer, messageId, timestamp, bodyToSend, ttlMs = ttlMs)
                } else {
                    failReason = sendErrorReason(result)
                }
                sent = result is SesameSender.Result.Sent
            }
            // Statut : 1 = envoyé, 4 = échec.
            messages.updateStatus(messageId, if (sent) 1 else 4)
            refresh(peer)
            // An Error state always carries text, falling back to the generic message when no
            // reason was derived.
            _sendState.value = if (sent) SendState.Sent(messageId) else SendState.Error(failReason ?: S.error_send_failed)
        }
    }

    // --- Indicateurs par pair ------------------------------------------------

    /** État du bouton "transfert verrouillé" : vrai = les nouveaux messages
     * vers ce pair ont cet indicateur actif par défaut. */
    fun transferLockedDefault(peerId: String): Boolean =
        db.kvGet("tl:$peerId")?.toBoolean() ?: false

    fun setTransferLockedDefault(peerId: String, value: Boolean) {
        db.kvPut("tl:$peerId", value.toString())
    }

    /** État du bouton "voir une fois" pour ce pair. */
    fun viewOnceDefault(peerId: String): Boolean =
        db.kvGet("vo:$peerId")?.toBoolean() ?: false

    fun setViewOnceDefault(peerId: String, value: Boolean) {
        db.kvPut("vo:$peerId", value.toString())
    }

    // --- Avis d'auteur : copie / transfert ----------------------------------

    /**
     * Signale à l'auteur de [msg] une copie ou un transfert (avis
     * `COPY_NOTICE:` / `FORWARD_NOTICE:` envoyé en 1:1), lorsque
     * [doitSignalerAAuteur] le demande. Un échec est seulement journalisé.
     */
    fun signalerAAuteur(msg: MessageStore.StoredMessage, transfert: Boolean) {
        if (!doitSignalerAAuteur(msg.outgoing, msg.senderId, session.userId, msg.messageId)) return
        val prefixe = if (transfert) "FORWARD_NOTICE:" else "COPY_NOTICE:"
        val avis = prefixe + session.userId + ":" + msg.messageId
        thread(name = "avis-auteur") {
            // runCatching also absorbs exceptions thrown by send, so this thread never ends with
            // an uncaught error and the caller is never affected.
            val issue = runCatching {
                sender.send(msg.senderId, avis.toByteArray(Charsets.UTF_8), System.currentTimeMillis(), system = true)
            }
            val r = issue.getOrNull()
            val echec = if (r == null) {
                // A null result here means send threw, and the exception text is what gets logged.
                issue.exceptionOrNull()?.toString() ?: "erreur inconnue"
            } else if (r is SesameSender.Result.Sent) {
                null
            } else {
                sendErrorReason(r)
            }
            // Jamais levé côté appelant, seulement journalisé.
            if (echec != null) System.err.println("avis-auteur: avis NON remis a ${msg.senderId.take(8)} -> $echec")
        }
    }

    /**
     * Copie d'un message : applique la décision de copie (message protégé
     * refusé) puis, si autorisée, le copie dans le presse-papiers et signale
     * la copie à l'auteur.
     */
    fun copierMessage(msg: MessageStore.StoredMessage) {
        // IGNORER returns silently. Only REFUSER_PROTEGE shows an error, and neither touches the
        // clipboard.
        when (decisionCopie(msg.content, msg.transferLocked)) {
            DecisionCopie.IGNORER -> return
            DecisionCopie.REFUSER_PROTEGE -> {
                _sendState.value = SendState.Error(S.chat_copy_blocked_protected)
                return
            }
            DecisionCopie.COPIER -> Unit
        }
        val copie = runCatching {
            java.awt.Toolkit.getDefaultToolkit().systemClipboard
                .setContents(java.awt.datatransfer.StringSelection(msg.content), null)
        }
        // A clipboard failure reuses the generic send-failure text. The author is notified only
        // when the copy succeeded.
        if (copie.isFailure) {
            _sendState.value = SendState.Error(S.error_send_failed)
        } else {
            signalerAAuteur(msg, transfert = false)
        }
    }

    /**
     * Transfert d'un message : envoie [content] vers [targetPeerId], précédé
     * de l'en-tête `FWD:1\n`.
     *
     * [origine] : le message transféré, pour signaler l'avis de transfert à son
     * auteur ([signalerAAuteur]) si l'envoi a abouti.
     */
    fun forwardMessage(content: String, targetPeerId: String, origine: MessageStore.StoredMessage? = null) {
        // Blank content (empty or whitespace only) is dropped before any row is inserted.
        if (content.isBlank()) return
        val messageId = java.util.UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()
        val ttlMs = effectiveTtl(targetPeerId)
        val isGroup = groupStore.get(targetPeerId) != null

        messages.insert(
            MessageStore.StoredMessage(
                messageId = messageId,
                peerId = targetPeerId,
                senderId = session.userId,
                content = content, // affichage local : contenu sans l'en-tête
                outgoing = true,
                timestamp = timestamp,
                status = 0,
                expiresAt = if (ttlMs > 0) timestamp + ttlMs else null,
            ),
        )
        refresh(targetPeerId)

        // The FWD header travels only on the wire. The local row keeps the bare content.
        val bodyToSend = "FWD:1\n" + content

        thread(name = "chat-forward") {
            val sent: Boolean
            var failReason: String? = null
            if (isGroup) {
                val r = groupSender.send(targetPeerId, bodyToSend.toByteArray(Charsets.UTF_8), messageId, timestamp, ttlMs)
                if (r is GroupSender.Result.Sent) {
                    broadcastSyncSent(targetPeerId, messageId, timestamp, bodyToSend, isGroup = true, ttlMs = ttlMs)
                } else {
                    failReason = groupSendErrorReason(r)
                }
                sent = r is GroupSender.Result.Sent
            } else {
                val result = sender.send(targetPeerId, bodyToSend.toByteArray(Charsets.UTF_8), timestamp, messageId, ttlMs)
                if (result is SesameSender.Result.Sent) {
                    broadcastSyncSent(targetPeerId, messageId, timestamp, bodyToSend, ttlMs = ttlMs)
                } else {
                    failReason = sendErrorReason(result)
                }
                sent = result is SesameSender.Result.Sent
            }
            messages.updateStatus(messageId, if (sent) 1 else 4)
            refresh(targetPeerId)
            // Avis de transfert à l'auteur seulement après un envoi abouti.
            if (!sent) {
                _sendState.value = SendState.Error(failReason ?: S.error_send_failed)
            } else if (origine != null) {
                // The notice is sent on its own thread, after the status is already 1.
                signalerAAuteur(origine, transfert = true)
            }
        }
    }

    /**
     * Renvoie un message en échec (statut 4) : remet le statut à 0 (en cours)
     * et rejoue l'envoi (chemin 1:1 ou groupe selon la conversation) avec le
     * MÊME messageId et contenu.
     */
    fun retryMessage(messageId: String, peerId: String) {
        // An unknown id or a message not in status 4 is ignored, so a row still sending or already
        // sent is never resent.
        val msg = messages.messageById(messageId) ?: return
        if (msg.status != 4) return
        // The status is forced back to 0 before the thread starts, so a second retry tap meanwhile
        // sees status 0 and returns.
        messages.forceStatus(messageId, 0)
        refresh(peerId)
        _sendState.value = SendState.Sending
        // The TTL is read again at retry time, so a per-peer change since the first attempt
        // applies to this resend.
        val ttlMs = effectiveTtl(peerId)
        val isGroup = groupStore.get(peerId) != null
        thread(name = "chat-retry") {
            val sent: Boolean
            var failReason: String? = null
            if (isGroup) {
                // The stored content, with its TL / RPL headers put back, and the original timestamp
                // are reused, so receivers see the same id, form and time as the first attempt.
                val r = groupSender.send(peerId, contenuSurLeFil(msg), messageId, msg.timestamp, ttlMs)
                if (r is GroupSender.Result.Sent) {
                    broadcastSyncSent(peerId, messageId, msg.timestamp, String(contenuSurLeFil(msg), Charsets.UTF_8), isGroup = true, ttlMs = ttlMs)
                } else {
                    failReason = groupSendErrorReason(r)
                }
                sent = r is GroupSender.Result.Sent
            } else {
                val result = sender.send(peerId, contenuSurLeFil(msg), msg.timestamp, messageId, ttlMs)
                if (result is SesameSender.Result.Sent) {
                    broadcastSyncSent(peerId, messageId, msg.timestamp, String(contenuSurLeFil(msg), Charsets.UTF_8), ttlMs = ttlMs)
                } else {
                    failReason = sendErrorReason(result)
                }
                sent = result is SesameSender.Result.Sent
            }
            messages.updateStatus(messageId, if (sent) 1 else 4)
            refresh(peerId)
            _sendState.value = if (sent) SendState.Sent(messageId) else SendState.Error(failReason ?: S.error_send_failed)
        }
    }

    /**
     * Traduit le résultat d'échec d'un envoi 1:1 en message affichable.
     * Sans connexion au serveur, c'est ce motif qui est donné ; sinon le
     * motif dépend du type de résultat.
     */
    private fun sendErrorReason(result: SesameSender.Result): String = when {
        // This check comes first, so while not CONNECTED every failure shows the no-connection
        // message, whatever the result type.
        _connection.value != ConnectionState.CONNECTED ->
            S.error_send_no_server_connection
        result is SesameSender.Result.NoDeviceAvailable ->
            S.error_no_recipient_device
        result is SesameSender.Result.MaxRetries ->
            S.error_send_max_retries
        result is SesameSender.Result.HttpError ->
            S.error_server_http_code(result.code)
        else -> S.error_send_failed
    }

    /** Même logique pour un envoi groupe. */
    private fun groupSendErrorReason(result: GroupSender.Result): String = when {
        // The same precedence applies here: lost connection wins over NoMembers.
        _connection.value != ConnectionState.CONNECTED ->
            S.error_send_no_server_connection
        result is GroupSender.Result.NoMembers ->
            S.error_group_no_recipients
        else -> S.error_send_to_group_failed
    }

    /** Même logique pour un envoi de fichier. */
    private fun fileSendErrorReason(): String =
        if (_connection.value != ConnectionState.CONNECTED)
            S.error_send_no_server_connection
        else S.error_file_send_failed

    fun sendFile(file: File, durationMs: Long = 0L, waveform: List<Int>? = null) {
        // Without an active conversation, or when the path is not a regular file, nothing is
        // stored and no send state changes.
        val target = _activePeer.value ?: return
        if (!file.isFile) return
        markActivity() // envoi manuel = activité
        // Integer division truncates. For example, 2999 ms gives 2 s, and anything under 1000 ms
        // gives 0.
        val durationSec = (durationMs / 1000).toInt()

        val messageId = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()
        val ttlMs = effectiveTtl(target)
        val isGroup = groupStore.get(target) != null

        // « Transfert verrouillé » actif : un format non lisible nativement est refusé ici.
        val transferLocked = transferLockedDefault(target)

        val mimeType = typeMimeDe(file.name, runCatching { Files.probeContentType(file.toPath()) }.getOrNull())

        // Formats lisibles nativement (image, vidéo, audio, PDF, note vocale) : restent envoyables.
        val nativeSupported = mimeType.startsWith("image/") || mimeType.startsWith("video/") || mimeType.startsWith("audio/") ||
            mimeType == "application/pdf" || file.name.startsWith("cyvofen_voice_")

        // The lock check runs before anything is stored, so a refused format leaves no message
        // behind in the conversation.
        if (transferLocked && !nativeSupported) {
            _sendState.value = SendState.Error(S.chat_protected_send_format_blocked)
            return
        }

        // Message d'envoi en attente (sentinelle d'upload vide) — la piste "envoi"
        // s'affiche instantanément pendant le chiffrement + le transfert.
        val pending = FileAttachment(
            fileId = "",
            key = "",
            iv = "",
            filename = file.name,
            mimeType = mimeType,
            size = file.length(),
            duration = durationSec,
            waveform = waveform,
        )
        // The placeholder is stored with status 0 and empty fileId, key and iv, so the send
        // row appears at once. Its expiry is measured from the same timestamp that is sent later,
        // for example 1000 + 60000 = 61000.
        messages.insert(
            MessageStore.StoredMessage(
                messageId = messageId, peerId = target, senderId = session.userId,
                content = "FILE:${gson.toJson(pending)}",
                outgoing = true, timestamp = timestamp, status = 0,
                expiresAt = if (ttlMs > 0L) timestamp + ttlMs else null,
                transferLocked = transferLocked,
            ),
        )
        refresh(target)
        _sendState.value = SendState.Sending

        thread(name = "chat-send-file") {
            try {
                // Chiffre + envoie le fichier sur le blob store, avec progression.
                val uploaded = attachments.encryptAndUpload(file) { frac, label ->
                    putTransfer(messageId, frac, label)
                }
                // The progress entry is cleared before the result is checked, so it is removed on
                // both success and upload failure.
                clearTransfer(messageId)
                if (uploaded == null) {
                    // Status 4 marks the message as failed. The same code is used for upload, send
                    // and exception failures.
                    messages.updateStatus(messageId, 4)
                    refresh(target)
                    _sendState.value = SendState.Error(fileSendErrorReason())
                    return@thread
                }
                // The uploaded attachment does not hold duration, waveform or the view-once flag,
                // so they are copied onto it here. View-once comes from the chat's default at send
                // time.
                val attachment = uploaded.copy(
                    duration = durationSec, waveform = waveform,
                    // Vue unique selon le réglage par défaut de la discussion.
                    viewOnce = viewOnceDefault(target),
                )
                val content = "FILE:${gson.toJson(attachment)}"
                // En-tête TL sur le fil, comme pour un texte ; la ligne locale garde l'indicateur.
                val wire = if (transferLocked) "TL\n$content" else content
                var failReason: String? = null
                val ok = if (isGroup) {
                    // Envoi de groupe.
                    val sent = groupSender.send(target, wire.toByteArray(Charsets.UTF_8), messageId, timestamp, ttlMs)
                    if (sent !is GroupSender.Result.Sent) failReason = groupSendErrorReason(sent)
                    sent is GroupSender.Result.Sent
                } else {
                    // Chiffrage + transport = affaire de [SesameSender].
                    val result = sender.send(target, wire.toByteArray(Charsets.UTF_8), timestamp, messageId, ttlMs)
                    if (result !is SesameSender.Result.Sent) failReason = sendErrorReason(result)
                    result is SesameSender.Result.Sent
                }
                if (ok) {
                    // Only on success is the placeholder JSON replaced with the real attachment
                    // and the status set to 1. A failed message keeps the placeholder content.
                    messages.updateContentAndStatus(messageId, content, 1)
                    // Sync : reflète l'envoi vers les autres devices.
                    broadcastSyncSent(target, messageId, timestamp, wire, isGroup, ttlMs)
                } else {
                    messages.updateStatus(messageId, 4)
                }
                refresh(target)
                // A failed send without its own reason falls back to the generic file-send error.
                _sendState.value = if (ok) SendState.Sent(messageId) else
                    SendState.Error(failReason ?: S.error_file_send_failed)
            } catch (sendEx: Throwable) {
                // Filet de sécurité : toute exception marque le message en échec et le signale.
                messages.updateStatus(messageId, 4)
                refresh(target)
                _sendState.value = SendState.Error(fileSendErrorReason())
            }
        }
    }

    fun sendVoice(recording: VoiceRecording) {
        sendFile(recording.file, recording.durationMs, recording.waveform)
    }

    /** Précharge en tâche de fond une note vocale (hors vue unique) dès réception. */
    private fun prefetchIfVoice(content: String) {
        val att = parseAttachment(content) ?: return
        val isVoice = att.mimeType.startsWith("audio/") || att.filename.startsWith("cyvofen_voice_")
        // A voice note is prefetched only when it has a real fileId and is not view-once, so a
        // view-once note is downloaded only when opened. A blank fileId is the upload placeholder.
        if (isVoice && !att.viewOnce && att.fileId.isNotBlank()) attachments.prefetch(att)
    }

    /**
     * Ouvre la pièce jointe d'un message en affichant la progression.
     */
    fun openAttachment(attachment: FileAttachment) {
        attachments.open(attachment,
            onProgress = { frac, label -> putTransfer(attachment.fileId, frac, label) },
            onDone = { clearTransfer(attachment.fileId) },
        )
    }

    /**
     * Lecture / pause d'une note vocale : charge la pièce jointe puis la lit.
     */
    fun toggleVoice(attachment: FileAttachment, messageId: String) {
        // Déjà ce message ? → pause/reprise sans retélécharger.
        if (DesktopVoicePlayer.isCurrent(messageId)) { DesktopVoicePlayer.togglePause(); return }
        attachments.load(attachment,
            onProgress = { frac, label -> putTransfer(attachment.fileId, frac, label) },
            onReady = { tempFile -> toggleVoiceReady(attachment.fileId, messageId, attachment, tempFile) },
        )
    }

    /**
     * Charge la pièce jointe déchiffrée dans un fichier temporaire et le transmet via [onReady].
     */
    fun loadAttachment(attachment: FileAttachment, onReady: (File) -> Unit) {
        attachments.load(attachment,
            onProgress = { frac, label -> putTransfer(attachment.fileId, frac, label) },
            onReady = { tempFile -> loadAttachmentReady(attachment.fileId, onReady, tempFile) },
        )
    }

    /**
     * Exporte la pièce jointe vers [dest] en tâche de fond ; en cas d'échec, une erreur est signalée.
     */
    fun exportAttachment(attachment: FileAttachment, dest: File) {
        thread(name = "export-attachment") {
            val ok = attachments.exportTo(attachment, dest) { frac, label ->
                putTransfer(attachment.fileId, frac, label)
            }
            clearTransfer(attachment.fileId)
            // When the export fails, the error shown depends on the connection: a disconnected
            // state is reported as a server-connection problem, otherwise as a save failure.
            if (!ok) _sendState.value = SendState.Error(
                if (_connection.value != ConnectionState.CONNECTED) S.error_send_no_server_connection
                else S.error_file_save_failed,
            )
        }
    }

    /**
     * Émet un `SENT` de sync vers les autres devices du même compte pour qu'ils
     * voient l'envoi.
     */
    private fun broadcastSyncSent(
        destinationUserId: String,
        messageId: String,
        timestamp: Long,
        plaintext: String,
        isGroup: Boolean = false,
        ttlMs: Long = 0L,
    ) {
        val sync = SyncMessage(
            syncType = "SENT",
            sent = SyncSent(
                destinationUserId = destinationUserId,
                originalTimestamp = timestamp,
                originalMessageId = messageId,
                originalContent = Base64.getEncoder().encodeToString(plaintext.toByteArray(Charsets.UTF_8)),
                ttlMs = if (ttlMs > 0L) ttlMs else null,
                isGroup = isGroup,
            ),
        )
        val json = gson.toJson(sync).toByteArray(Charsets.UTF_8)
        // Envoi vers notre propre compte (les autres devices).
        sender.send(session.userId, json, System.currentTimeMillis(), messageId)
    }

    /**
     * Informe les autres devices du compte qu'un appel avec [remoteUserId] a été pris.
     * Best-effort : les erreurs sont ignorées.
     */
    private fun sendCallTakenSync(remoteUserId: String) {
        val sync = SyncMessage(
            syncType = "CALL_TAKEN",
            callTaken = SyncCallTaken(remoteUserId = remoteUserId, takenAt = System.currentTimeMillis()),
        )
        val json = gson.toJson(sync).toByteArray(Charsets.UTF_8)
        thread(name = "call-taken-sync") {
            // Failures are swallowed here; this notification is best-effort.
            runCatching { sender.send(session.userId, json, System.currentTimeMillis()) }
        }
    }

    /**
     * Demande au device [senderDeviceId] de renvoyer le message [originalMessageId] (self-retry).
     * La session vers ce device n'est ré-établie qu'une fois par [selfRetryCooldownMs].
     */
    private fun requestSelfRetry(senderDeviceId: Int, originalMessageId: String) {
        // Device ids of zero or below are rejected, and so is our own id, so this device never
        // asks itself to resend.
        if (senderDeviceId <= 0 || senderDeviceId == session.deviceId) return
        if (originalMessageId.isBlank()) return
        thread(name = "self-retry") {
            val now = System.currentTimeMillis()
            val last = selfRetryAt[senderDeviceId] ?: 0L
            // The cooldown only gates re-establishing the session; the RETRY request is sent on
            // every call. The timestamp is recorded only after a successful re-establishment, so a
            // failed attempt is retried on the next call instead of waiting out the cooldown.
            if (now - last >= selfRetryCooldownMs) {
                // Ré-établit la session vers ce device à partir de ses clés publiées.
                val sessionReady = runCatching {
                    // The old session is archived before the device's published keys are fetched,
                    // so the next send to this device builds a fresh session rather than reusing
                    // one that may be out of step.
                    engine.archiveSession(session.userId, senderDeviceId)
                    keysApi.fetchAll(session.userId).filter { it.deviceId == senderDeviceId }
                        .forEach { engine.ensureSessionAndCache(session.userId, it) }
                }.isSuccess
                if (!sessionReady) {
                    System.err.println("requestSelfRetry: ré-établissement device $senderDeviceId échoué")
                    return@thread
                }
                selfRetryAt[senderDeviceId] = now
            }
            val sync = SyncMessage(
                syncType = "RETRY",
                retry = SyncRetry(originalMessageId = originalMessageId, requesterDeviceId = session.deviceId),
            )
            val json = gson.toJson(sync).toByteArray(Charsets.UTF_8)
            // The RETRY is addressed only to the device that failed to deliver, not to every
            // device on the account.
            sender.send(session.userId, json, System.currentTimeMillis(), targetDeviceId = senderDeviceId)
        }
    }

    /** Traite une demande SYNC_RETRY entrante : ré-envoie le message demandé en SYNC_SENT. */
    private fun handleSelfRetryRequest(retry: SyncRetry) {
        val requester = retry.requesterDeviceId
        // Same guard as the request side: a requester with a non-positive id, or with our own id,
        // is ignored, so a device never answers itself.
        if (requester <= 0 || requester == session.deviceId) return
        val msg = messages.messageById(retry.originalMessageId) ?: run {
            System.err.println("RETRY self: msg ${retry.originalMessageId.take(8)} introuvable")
            return
        }
        // Seul un message de notre côté et non supprimé pour tout le monde peut repartir.
        if (!msg.outgoing || msg.deletedForEveryone) return
        var content = msg.content
        // Réponse : la référence est encodée en tête du content (préfixe RPL:).
        if (msg.replyToId != null) {
            val encoded = Base64.getEncoder().encodeToString((msg.replyToContent ?: "").toByteArray(Charsets.UTF_8))
            content = "RPL:${msg.replyToId}::$encoded\n$content"
        }
        // Transfert verrouillé : préfixe TL.
        if (msg.transferLocked) content = "TL\n$content"
        val isGroup = groupStore.get(msg.peerId) != null
        // The TTL is read from the conversation's current setting, not from the original send, so
        // the replayed copy follows today's expiry rule.
        val ttlMs = effectiveTtl(msg.peerId)
        val sync = SyncMessage(
            syncType = "SENT",
            sent = SyncSent(
                destinationUserId = msg.peerId,
                originalTimestamp = msg.timestamp,
                originalMessageId = msg.messageId,
                originalContent = Base64.getEncoder().encodeToString(content.toByteArray(Charsets.UTF_8)),
                ttlMs = if (ttlMs > 0L) ttlMs else null,
                isGroup = isGroup,
            ),
        )
        val payload = gson.toJson(sync).toByteArray(Charsets.UTF_8)
        thread(name = "self-resend") {
            sender.send(
                session.userId, payload, System.currentTimeMillis(),
                messageId = msg.messageId, targetDeviceId = requester,
            )
        }
    }

    private fun syncDirectoryFromPrimary() {
        // Each directory kind is requested only until its snapshot has been applied, so reconnects
        // after a full sync send no further requests.
        if (!contactsSynced) requestContacts()
        if (!groupsSynced) requestGroups()
    }

    private fun requestContacts() {
        val req = SyncMessage(
            syncType = "REQUEST",
            request = SyncRequest("CONTACTS"),
        )
        val json = gson.toJson(req)
        Thread(
            {
                // The request is sent to the user's own id so that another device of the same
                // account answers with its snapshot; sending runs on its own thread so the socket
                // event path is not blocked.
                sender.send(session.userId, json.toByteArray(Charsets.UTF_8), System.currentTimeMillis())
            },
            "request-contacts",
        ).start()
    }

    private fun requestGroups() {
        val req =
            SyncMessage(
                syncType = "REQUEST",
                request = SyncRequest("GROUPS"),
            )
        val json = gson.toJson(req)
        Thread(
            {
                sender.send(session.userId, json.toByteArray(Charsets.UTF_8), System.currentTimeMillis())
            },
            "request-groups",
        ).start()
    }

    private fun refreshContacts() {
        _contacts.value = directoryStore.contacts()
    }

    /**
     * Contacts are upserted one by one before the flows are refreshed, so observers see the whole
     * batch at once rather than partial states.
     */
    private fun applyContacts(snapshots: List<ContactSnapshot>) {
        for (s in snapshots) {
            directoryStore.upsertContact(s.userId, s.displayName, s.isContact)
        }
        refreshContacts()
        refreshDirectory()
    }

    private fun applyGroups(snapshots: List<GroupSnapshot>) {
        for (g in snapshots) {
            // The group name is also written into the directory so that conversation lists can
            // show the group by name like a contact.
            groupStore.upsert(g.groupId, g.name, g.members, g.owner)
            directoryStore.upsertName(g.groupId, g.name)
        }
        refreshDirectory()
        refreshGroups()
    }

    fun updateDisplayName(
        name: String,
        onResult: (ProfileApi.UpdateResult) -> Unit,
    ) {
        Thread(
            {
                // The name is trimmed before sending; the local state and directory are updated
                // only from the name the server returned on success.
                val r = profileApi.updateDisplayName(name.trim())
                if (r is ProfileApi.UpdateResult.Ok) {
                    _myDisplayName.value = r.displayName
                    directoryStore.upsertName(session.userId, r.displayName)
                    refreshDirectory()
                }
                // The callback runs on the worker thread in every case, including failures, so
                // callers must switch threads themselves before touching UI.
                onResult(r)
            },
            "update-name",
        ).start()
    }

    fun deleteAccount(onResult: (Boolean) -> Unit) {
        Thread(
            {
                val ok = profileApi.deleteAccount()
                if (ok) {
                    // Local teardown and session reset happen only after the server confirmed
                    // deletion; on failure the session stays usable.
                    close()
                    SessionStore.reset()
                }
                onResult(ok)
            },
            "delete-account",
        ).start()
    }

    fun mediaGalleryFor(peerId: String): MediaGallery.Result = MediaGallery.build(messages.contentsFor(peerId))

    fun close() {
        // Clearing the polling flag first lets any polling loop exit before the socket and
        // database are closed beneath it.
        groupCallPolling = false
        typingScheduler.shutdownNow()
        ws.stop()
        // Database closing errors are swallowed so close can be called more than once and still
        // finish.
        runCatching { db.close() }
    }

    internal fun onEvent(event: ChatWsEvent) {
        when (event) {
            ChatWsEvent.Connecting -> _connection.value = ConnectionState.CONNECTING
            ChatWsEvent.Connected -> {
                _connection.value = ConnectionState.CONNECTED
                syncDirectoryFromPrimary()
            }
            is ChatWsEvent.Disconnected -> {
                _connection.value = ConnectionState.DISCONNECTED
                // Preconnect is disabled on disconnect because the capability must be announced
                // again by the server after reconnecting.
                callController.serverCallPreconnect = false
            }
            is ChatWsEvent.Frame -> handleFrame(event.frame)
        }
    }

    private fun handleFrame(frame: WsFrame) {
        val sender = frame.senderId
        if (sender != null) {
            // Only a fresh OFFER needs the caller's name resolved; a renegotiation OFFER belongs
            // to a call that is already shown.
            if (frame.type == "OFFER" && !frame.renegotiation) ensureName(sender)
            // A HANGUP from a caller still waiting withdraws the waiting call.
            if (frame.type == "HANGUP") callWaiting?.cancelWaiting(sender)
            if (callController.onSignal(
                    frame.type ?: "",
                    sender,
                    frame.payload,
                    frame.isVideo,
                    frame.renegotiation,
                    frame.senderDeviceId,
                    frame.preconnect,
                )
            ) {
                return
            }
        }

        // The signaling controller sees every frame that has a sender first; if it claims the
        // frame, nothing below runs, so a type it consumes never reaches this dispatch.
        when (frame.type) {
            "ADHOC_CALL_INVITE", "ADHOC_CALL_DECLINED", "ADHOC_CALL_END",
            "ADHOC_CALL_PENDING", "ADHOC_CALL_UPGRADE", "ADHOC_CALL_UPDATE",
            -> adhocCallController.onWsFrame(frame.type!!, frame.adhocInfo)
            "REPLENISH_KEYS" -> Thread({ replenishKeys() }, "replenish-keys").start()
            "GROUP_CALL_END" ->
                frame.groupId?.let { gid ->
                    _sallesEnAppel.value = _sallesEnAppel.value - gid
                    callWaiting?.cancelWaiting(gid)
                    groupCallController.onIncomingEnded(gid)
                }
            "GROUP_CALL_START" -> handleGroupCallStart(frame)
            "SERVER_INFO" ->
                frame.payload?.let { payload ->
                    runCatching { gson.fromJson(payload, ServerInfoDTO::class.java) }
                        .getOrNull()
                        ?.let { _serverInfo.value = it }
                }
            // SERVER_CAPS : lit le drapeau callPreconnect annoncé par le serveur
            // (absent ou illisible = désactivé).
            "SERVER_CAPS" ->
                frame.payload?.let { payload ->
                    @Suppress("UNCHECKED_CAST")
                    val enabled = runCatching {
                        val caps = gson.fromJson(payload, Map::class.java) as Map<String, Any?>
                        // Only a boolean true enables preconnect; a missing key, another value
                        // type or unreadable JSON all yield false.
                        caps["callPreconnect"] == true
                    }.getOrDefault(false)
                    callController.serverCallPreconnect = enabled
                }
            "ACK_DELIVERED" -> updateReceipt(frame, 2)
            "ACK_READ" -> updateReceipt(frame, 3)
            "TYPING" -> handleTyping(frame.senderId, frame.payload, recording = false)
            "RECORDING" -> handleTyping(frame.senderId, frame.payload, recording = true)
            "MESSAGE_DELETE" -> handleMessageDelete(frame)
            "CALL_EVENT" -> handleCallEvent(frame)
            "MESSAGE" -> handleMessage(frame)
            "SEALED_SENDER" -> handleSealed(frame)
            "SYSTEM" -> handleMessage(frame)
            "STATUS_UPDATE" -> handleStatusUpdate(frame.statusUpdate)
            "MULTI_RECIPIENT_MESSAGE" -> handleMrm(frame)
            else -> {}
        }
    }

    /** « Ajouter des participants » : l'appel ad hoc en cours s'étend, sinon l'appel 1:1 en cours devient ad hoc. */
    fun ajouterParticipantsAppel(invitedIds: List<String>) {
        val adhocId = (groupCallController.state.value as? GroupCallState.Active)?.groupId?.takeIf { groupCallController.isCurrentAdhoc(it) }
        if (adhocId != null) return adhocCallController.invite(adhocId, invitedIds)
        val p2p = callController.state.value as? DesktopCallController.CallState.Active ?: return
        adhocCallController.create(p2p.peerId, invitedIds, p2p.isVideo)
    }

    private fun handleAdhocJoinReady(info: AdhocCallInfoDTO) {
        // An ongoing one-to-one call is ended for the upgrade before joining, so only one call
        // runs at a time.
        if (callController.isBusy) callController.endForUpgrade()
        groupCallController.joinAdhoc(info)
    }

    private fun handleGroupCallStart(frame: WsFrame) {
        val groupId = frame.groupId ?: return
        val started = _sallesEnAppel.value
        // A room already marked in call keeps its known session id; a new one is marked with an
        // empty id until a CALL_EVENT supplies the real call id.
        val sessionId = started[groupId] ?: ""
        _sallesEnAppel.value = started + (groupId to sessionId)
        val wait = callWaiting
        // While any call is active the group ring is handed to the call-waiting coordinator
        // instead of opening the incoming group call directly.
        if (wait != null && wait.anyCallActive()) {
            wait.groupWhileBusy(groupId, frame.isVideo)
        } else {
            groupCallController.onIncoming(groupId, frame.isVideo)
        }
    }

    // ── CALL_EVENT : un appel devient une bulle dans le fil (contenu "CALL:{json}") ──

    private fun handleCallEvent(frame: WsFrame) {
        val ev = frame.callEvent ?: return
        val callId = ev.callId ?: return
        val isOutgoing = ev.initiatorId == session.userId
        val peerId =
            if (ev.isGroup) {
                ev.groupId ?: frame.groupId ?: return
            } else {
                if (isOutgoing) ev.recipientId ?: return else ev.initiatorId ?: return
            }
        // The bubble id is derived from the call id, so "started", "missed" and "ended" for one
        // call all address the same stored message, e.g. callId "42" gives "call:42".
        val msgId = "call:$callId"
        // A frame without a positive server timestamp falls back to local time, so the bubble
        // still sorts into the thread.
        val ts = if (frame.timestamp > 0) frame.timestamp else System.currentTimeMillis()

        when (ev.status) {
            "started" -> {
                if (ev.isGroup) {
                    _sallesEnAppel.value = _sallesEnAppel.value + (peerId to callId)
                } else {
                    _appelsP2P.value = _appelsP2P.value + (peerId to callId)
                }
                messages.insert(
                    storedMessage(msgId, peerId, isOutgoing, this, ts, "CALL:" + callJson(ev, isOutgoing, true, false, 0)),
                )
            }
            "missed" -> {
                if (ev.isGroup) _sallesEnAppel.value = _sallesEnAppel.value - peerId
                else _appelsP2P.value = _appelsP2P.value - peerId
                val content = "CALL:" + callJson(ev, isOutgoing, false, true, 0)
                // A missed or ended event may arrive without a prior "started" on this device; the
                // update fails then and the bubble is inserted instead, so each call keeps exactly
                // one bubble.
                if (!messages.updateContent(msgId, content)) {
                    messages.insert(storedMessage(msgId, peerId, isOutgoing, this, ts, content))
                }
            }
            "ended" -> {
                if (ev.isGroup) _sallesEnAppel.value = _sallesEnAppel.value - peerId
                else _appelsP2P.value = _appelsP2P.value - peerId
                val content = "CALL:" + callJson(ev, isOutgoing, false, false, ev.duration)
                if (!messages.updateContent(msgId, content)) {
                    messages.insert(storedMessage(msgId, peerId, isOutgoing, this, ts, content))
                }
            }
            else -> return
        }
        refreshConversations()
        if (_activePeer.value == peerId) reloadActive(peerId)
    }

    private fun handleMessageDelete(frame: WsFrame) {
        val messageId = frame.messageId ?: return
        val tombstone = messages.markDeletedForEveryone(messageId)
        // Group deletions are keyed by group id, direct ones by sender id; without either, the
        // tombstone is stored but no view is refreshed and no ack is sent.
        val conv = frame.groupId ?: frame.senderId ?: return

        refreshConversations()
        if (_activePeer.value == conv) reloadActive(conv)

        // Suppression prise en compte : on l'acquitte (ACK_DELIVERED).
        if (tombstone) ws.sendAckDelivered(frame.senderId ?: "", messageId)
    }

    fun markViewOnceOpened(
        messageId: String,
        peerId: String,
    ) {
        // The message is read before it is marked opened so its attachment content is still
        // available for the cache purge below.
        val msg = messages.messageById(messageId)
        messages.markViewOnceOpened(messageId)
        reloadActive(peerId)
        // Pièce jointe image déjà ouverte : purge de son cache.
        val att = msg?.content?.let { parseAttachment(it) }
        // Only image attachments have their cache purged; other file types keep their cached copy.
        if (att != null && att.mimeType.startsWith("image/")) attachments.purgeCache(att)
    }

    fun triggerExpiredRefresh() {
        Thread(
            {
                messages.purgeExpired()
                refreshConversations()
                _activePeer.value?.let { reloadActive(it) }
            },
            "ttl-expire",
        ).start()
    }

    fun deleteMessageForMe(messageId: String, peerId: String) {
        // Suppression locale en thread de fond.
        Thread(
            {
                // This runs off the calling thread, so the refresh calls also run on the
                // "delete-for-me" thread.
                messages.deleteForMe(messageId)
                refreshConversations()
                reloadActive(peerId)
            },
            "delete-for-me"
        ).start()
    }

    fun deleteMessageForEveryone(messageId: String, peerId: String) {
        // A peerId counts as a group only if the group store knows it. Otherwise the deletion is
        // addressed as a direct message.
        val isGroup = groupStore.get(peerId) != null
        ws.sendMessageDelete(
            messageId = messageId,
            recipientId = if (isGroup) null else peerId,
            groupId = if (isGroup) peerId else null,
        )
        // The local mark is applied right after the delete request is handed to the socket; it
        // does not wait for any reply.
        messages.markDeletedForEveryone(messageId)
        refreshConversations()
        reloadActive(peerId)
    }

    // Compte les clés à usage unique en thread de fond et réapprovisionne
    // s'il en reste moins de 20.
    private fun replenishKeysIfNeeded() {
        Thread(
            {
                val count = keysApi.count()
                // Only counts from 0 to 19 trigger a refill. A negative count never does.
                if (count in 0..19) replenishKeys()
            },
            "replenish-check"
        ).start()
    }

    private fun replenishKeys() {
        // Each refill generates 100 keys. If the upload fails, the refill is only logged and not
        // retried here.
        val prekeys = engine.generateOneTimePreKeys(PREKEY_BATCH)
        val ok = keysApi.uploadKeys(session.userId, prekeys)
        if (!ok) System.err.println("replenish keys: upload échec (${prekeys.size} générées)")
    }

    private fun handleSealed(frame: ChatWebSocketClient.WsFrame) {
        val b64 = frame.payload ?: return
        val serverId = frame.messageId ?: return
        // Horodatage de la trame s'il est présent, sinon l'heure d'arrivée.
        val serverTs = if (frame.timestamp > 0) frame.timestamp else System.currentTimeMillis()
        // A payload that is not valid Base64 is dropped silently, with no ack and no retry.
        val envelope = runCatching { Base64.getDecoder().decode(b64) }.getOrNull() ?: return
        when (val r = engine.unseal(envelope)) {
            is DesktopSealedSender.UnsealResult.Ok -> {
                processDecrypted(r.senderId, r.deviceId, r.plaintext, serverId, serverTs, frame.ttlMs)
            }
            is DesktopSealedSender.UnsealResult.DecryptFailed -> if (r.duplicate) {
                // Re-livraison d'un message déjà reçu : on ré-acquitte seulement.
                ws.sendAckDelivered(r.senderId, serverId)
            } else if (estDuTraficDeService(frame.type, r.traficDeService)) {
                // Trafic de service illisible : ACK + RETRY_REQUEST, sans trace
                // visible pour l'utilisateur.
                System.err.println("unseal DecryptFailed (service) de ${r.senderId.take(8)} — ACK + RETRY, aucune trace")
                ws.sendAckDelivered(r.senderId, serverId)
                requestRetry(r.senderId, serverId, r.senderDeviceId)
            } else {
                // Déchiffrement échoué : substitut SYSTEM:DECRYPT_FAILED daté de
                // la trame, ACK et RETRY_REQUEST.
                System.err.println("unseal DecryptFailed de ${r.senderId.take(8)} — substitut + ACK + RETRY, msg=${serverId.take(8)}")
                insertDecryptFailedNotice(r.senderId, serverId, serverTs)
                ws.sendAckDelivered(r.senderId, serverId)
                requestRetry(r.senderId, serverId, r.senderDeviceId)
            }
            DesktopSealedSender.UnsealResult.Failure -> {
                // No ack is sent here, so the message stays pending instead of being lost while
                // the trust root is not yet loaded.
                if (!engine.isSealedReady()) {
                    // Trust root pas encore chargé : pas d'ack, le message
                    // reste à re-livrer.
                    System.err.println("trust root pas encore chargé — PAS d'ack, le serveur re-livrera, msg=${serverId.take(8)}")
                } else {
                    // Enveloppe illisible, expéditeur inconnu : ACK sans trace.
                    System.err.println("enveloppe scellée illisible (expéditeur inconnu) — ACK, msg=${serverId.take(8)}")
                    // The sender is unknown, so the ack carries an empty sender id.
                    ws.sendAckDelivered("", serverId)
                }
            }
        }
    }

    // Insère une bulle système signalant le changement d'identité du pair,
    // puis rafraîchit sa conversation.
    internal fun onPeerIdentityChanged(userId: String) {
        runCatching {
            messages.insert(
                MessageStore.StoredMessage(
                    messageId = "sysreset_$userId",
                    peerId = userId,
                    senderId = userId,
                    content = SYSTEM_IDENTITY_RESET,
                    outgoing = false,
                    timestamp = System.currentTimeMillis(),
                    status = 2,
                    expiresAt = null,
                    replyToId = null,
                ),
            )
            refresh(userId)
        }
        // The open conversation's verified badge reads the new key at once.
        if (userId == _activePeer.value) verification.refreshActive(userId)
    }

    // Substitut visible d'un message illisible, attribué à son auteur
    // (senderId). placeDuSubstitut choisit la conversation qui le reçoit ;
    // sans destination, on journalise seulement.
    private fun insertDecryptFailedNotice(senderId: String, messageId: String, timestamp: Long, conversationId: String = senderId) {
        // With the default conversationId, groupeId is null and only the direct conversation can
        // receive the notice.
        val groupeId = conversationId.takeIf { it != senderId }
        val groupeVisible = groupeId != null && groupStore.get(groupeId) != null
        // If the lookup fails, the conversation is treated as not open.
        val conversationOuverte = runCatching { messages.hasConversation(senderId) }.getOrDefault(false)
        val cible = placeDuSubstitut(groupeId, groupeVisible, senderId, conversationOuverte)
        if (cible == null) {
            System.err.println("message ${messageId.take(8)} illisible hors de toute conversation ouverte — pas de trace")
            return
        }
        runCatching {
            messages.insert(
                MessageStore.StoredMessage(
                    messageId = "sysfail_$messageId",
                    peerId = cible,
                    senderId = senderId,
                    content = SYSTEM_DECRYPT_FAILED,
                    outgoing = false,
                    timestamp = timestamp,
                    status = 2,
                    expiresAt = null,
                    replyToId = null,
                ),
            )
            refresh(cible)
        }
    }

    // Avis d'un geste de l'auteur (copie ou transfert) sur l'un de mes
    // messages : bulle système dans la conversation choisie par
    // destinationDeLAvis.
    private fun handleAvisAuteur(auteurDuGeste: String, texte: String, timestamp: Long) {
        val estTransfert = texte.startsWith("FORWARD_NOTICE:")
        // limit = 3 keeps any further colons inside the origin id. For example,
        // "FORWARD_NOTICE:x:m1:b" gives originId "m1:b", while "FORWARD_NOTICE:x" gives "" and the
        // notice is dropped.
        val originId = texte.split(":", limit = 3).getOrElse(2) { "" }
        if (originId.isBlank()) return
        val conversationOrigine = runCatching { messages.messageById(originId) }.getOrNull()?.peerId
        val estGroupeVisible = conversationOrigine != null && groupStore.get(conversationOrigine) != null
        val destination = destinationDeLAvis(
            groupeDuMessage = if (estGroupeVisible) conversationOrigine else null,
            contactDuMessage = if (estGroupeVisible) null else conversationOrigine,
            auteurDuGeste = auteurDuGeste,
            conversationOuverteAvecAuteur = messages.recentMessages(auteurDuGeste, 1).isNotEmpty(),
        )
        val peer = when (destination) {
            is DestinationAvis.Groupe -> destination.groupId
            is DestinationAvis.Direct -> destination.contactId
            // Ignore leaves the store untouched and skips the refresh.
            DestinationAvis.Ignore -> return
        }
        // DM : libellé simple. Groupe : libellé nommant l'acteur.
        val libelle = if (destination is DestinationAvis.Groupe) {
            // The actor name is resolved in this order: local alias, then network name, then the
            // first 8 characters of the id.
            val acteur = directoryStore.aliasLocal(auteurDuGeste) ?: directoryStore.nomReseau(auteurDuGeste) ?: auteurDuGeste.take(8)
            if (estTransfert) I18n.fmt("notice_message_forwarded_by", acteur) else I18n.fmt("notice_message_copied_by", acteur)
        } else if (estTransfert) S.notice_message_forwarded else S.notice_message_copied
        // Identifiant déterministe (geste + origine) : une seule bulle par geste
        // et par message d'origine.
        val kind = if (estTransfert) PREFIXE_AVIS_TRANSFERT else PREFIXE_AVIS_COPIE
        // The id depends on the kind and the origin only. A copy and a forward of the same message
        // therefore get two separate bubbles, and repeated gestures of one kind reuse a single
        // bubble.
        val avisId = kind + originId
        val existant = runCatching { messages.messageById(avisId) }.getOrNull()
        if (existant != null) {
            // Bulle déjà présente : son contenu est remplacé par le libellé
            // calculé par libelleAvisSuivant.
            messages.updateContent(avisId, libelleAvisSuivant(existant.content, libelle))
        } else {
            messages.insert(
                MessageStore.StoredMessage(
                    messageId = avisId,
                    peerId = peer,
                    senderId = auteurDuGeste,
                    content = "SYSTEM:$libelle",
                    outgoing = false,
                    timestamp = timestamp,
                    status = 2,
                    expiresAt = null,
                    replyToId = null,
                ),
            )
        }
        refresh(peer)
    }

    // RETRY_REQUEST — envoi en thread de fond, une seule fois par messageId.
    private fun requestRetry(senderId: String, failedMessageId: String, senderDeviceId: Int = 0) {
        // add returns false when the id is already in the set, so each failed messageId triggers
        // at most one RETRY_REQUEST while this controller lives. Nothing shown ever removes
        // entries.
        if (!retryRequested.add(failedMessageId)) return
        Thread(
            {
                runCatching {
                    sender.send(
                        recipientId = senderId,
                        plaintext = "RETRY_REQUEST:$failedMessageId".toByteArray(),
                        timestamp = System.currentTimeMillis(),
                        // Ciblé sur l'appareil d'origine quand connu ; 0 = inconnu,
                        // pas de ciblage.
                        targetDeviceId = senderDeviceId.takeIf { it > 0 },
                        system = true,
                    )
                }
            },
            "retry-request",
        ).start()
    }

    // RETRY_REQUEST — réception. Un message connu n'est renvoyé qu'au pair de
    // sa conversation ou à un membre de son groupe ; tout autre demandeur est
    // ignoré. Les envois se font en thread de fond.
    private fun handleRetryRequest(requesterId: String, requesterDeviceId: Int, failedMessageId: String) {
        // Budget de renvois par pair : au plus MAX_RENVOIS_PAR_PAIR par FENETRE_RENVOI_MS.
        val fenetre = fenetresDeRenvoi.compute(requesterId) { _, e ->
            fenetreDeRenvoi(e?.debut ?: 0L, e?.compte ?: 0, System.currentTimeMillis())
        }!!
        if (!fenetre.autorise) {
            System.err.println("RETRY_REQUEST de ${requesterId.take(8)} : budget de renvois épuisé — ignoré")
            return
        }
        val original = messages.messageById(failedMessageId)
            ?.takeIf { it.outgoing && !it.deletedForEveryone }
        // group is non-null only for an outgoing message that is not deleted for everyone and
        // whose peerId is a known group.
        val group = original?.let { groupStore.get(it.peerId) }
        if (original != null && group != null) {
            // Seul un membre du groupe peut obtenir le renvoi.
            if (requesterId !in group.members) return
            // Renvoi au seul demandeur, même messageId, contenu fil recomposé.
            Thread(
                {
                    val resultat = groupSender.send(
                        groupId = original.peerId,
                        plaintext = contenuSurLeFil(original),
                        messageId = original.messageId,
                        timestamp = original.timestamp,
                        ttlMs = ttlDuMessage(original.expiresAt, original.timestamp, effectiveTtl(original.peerId)) ?: 0L,
                        restrictTo = setOf(requesterId),
                    )
                    if (resultat !is GroupSender.Result.Sent) {
                        System.err.println("RESEND groupe vers ${requesterId.take(8)} échec: $resultat")
                    }
                },
                "retry-resend-group",
            ).start()
            return
        }
        // A known direct message is resent only to its own peer. When original is null, execution
        // continues, and the send log alone decides what happens.
        if (original != null && original.peerId != requesterId) return // pas le pair de la conversation
        // Appareil inconnu (0) : repli sur l'appareil 1.
        val requesterDev = requesterDeviceId.takeIf { it > 0 } ?: 1
        Thread(
            {
            // Entrée du journal d'envoi (contenu et clé de ratchet du premier
            // envoi) ; à défaut, contenu recomposé depuis le message stocké.
            val entree = journal.entree(failedMessageId, requesterId, requesterDev)
            // Without a log entry there is no ratchet key, so laCleEstCourante is false.
            val cleDeRatchet = entree?.cleDeRatchet
            val laCleEstCourante = cleDeRatchet != null &&
                engine.laCleDeRatchetEstCourante(requesterId, requesterDev, cleDeRatchet)
            // Logged content takes priority over content rebuilt from the store.
            val contenu = entree?.contenu ?: original?.let { contenuSurLeFil(it) }
            val decision = decisionDeRenvoi(
                cleDeRatchetCourante = laCleEstCourante,
                contenuRenvoyable = contenu != null,
            )
            when (decision) {
                DecisionRenvoi.Ignorer -> System.err.println(
                    "RETRY_REQUEST ${failedMessageId.take(12)} de ${requesterId.take(8)}/$requesterDev : inconnu et cle absente ou ancienne — rien a faire",
                )
                DecisionRenvoi.MessageNul -> {
                    // If the session cannot be restored, nothing is sent and the requester gets no
                    // reply.
                    if (!retablirSessionAvec(requesterId, requesterDev)) return@Thread
                    sender.send(
                        recipientId = requesterId,
                        plaintext = "NULL_MSG".toByteArray(),
                        timestamp = System.currentTimeMillis(),
                        // Ciblé sur l'appareil demandeur.
                        targetDeviceId = requesterDev,
                        system = true,
                    )
                }
                is DecisionRenvoi.Renvoyer -> {
                    // archiverDabord requires a session restore before resending. If the restore
                    // fails, the resend is dropped.
                    if (decision.archiverDabord && !retablirSessionAvec(requesterId, requesterDev)) return@Thread
                    sender.send(
                        recipientId = requesterId,
                        plaintext = contenu!!,
                        timestamp = original?.timestamp ?: System.currentTimeMillis(),
                        messageId = failedMessageId,
                        // La vraie échéance du message gagne sur le TTL actuel de la conversation.
                        ttlMs = ttlDuMessage(original?.expiresAt, original?.timestamp ?: 0L, effectiveTtl(requesterId)) ?: 0L,
                        targetDeviceId = requesterDev,
                        system = entree?.system ?: false,
                    )
                }
            }
        },
            "retry-resend",
        ).start()
    }

    // Contenu fil d'un message stocké, préfixes de protocole réapposés :
    // RPL pour une réponse, TL pour un message au transfert verrouillé.
    // Partagé par les renvois groupe et direct.
    private fun contenuSurLeFil(original: MessageStore.StoredMessage): ByteArray {
        var wire = original.content
        original.replyToId?.let { replyId ->
            val citation = Base64.getEncoder().encodeToString((original.replyToContent ?: "").toByteArray())
            wire = "RPL:$replyId::$citation\n$wire"
        }
        // TL is added after RPL, so when both apply it is the first line:
        // "TL\nRPL:...\n<content>".
        if (original.transferLocked) wire = "TL\n$wire"
        return wire.toByteArray()
    }

    // Annule une session corrompue : archive l'ancienne puis la rétablit à partir des clés publiques
    // de cet appareil du pair.
    private fun retablirSessionAvec(userId: String, deviceId: Int): Boolean {
        engine.archiveSession(userId, deviceId) //pour effacer l'ancienne session
        val ok = runCatching {
            keysApi.fetchAll(userId)
                .filter { it.deviceId == deviceId }
                .forEach { engine.ensureSessionAndCache(userId, it) }
            engine.hasSession(userId, deviceId)
        }.getOrDefault(false)
        if (!ok) {
            System.err.println("RETRY_REQUEST: re-etablissement de session avec ${userId.take(8)}/$deviceId echoue — renvoi annule")
        }
        return ok
    }

    private fun processDecrypted(
        senderId: String, senderDeviceId: Int,
        plaintext: ByteArray, messageId: String,
        timestamp: Long, ttlMs: Long, groupId: String? = null
    ) {
        val text = String(plaintext, Charsets.UTF_8)

        // Si un message de secours avait été affiché pour ce même numéro (avant qu'on ne trouve la bonne clé), on le supprime. C'est comme si le vrai message arrivé remplaçait le brouillon.
        val substitutRetire = runCatching { messages.deleteForMe("sysfail_$messageId") }.getOrDefault(false)
        if (substitutRetire) refresh(groupId ?: senderId)

        when {
            // remise de la "recette" du groupe)
            text.startsWith("SKD:") -> {
                handleSkd(senderId, senderDeviceId, text)
                ws.sendAckDelivered(senderId, messageId); return
            }

            // CMD_REQ_KEY — un membre redemande la clé du groupe
            text.startsWith("CMD_REQ_KEY:") -> {
                val gid = text.removePrefix("CMD_REQ_KEY:")
                if (engine.hasGroupSenderKey(gid, session.userId)) {
                    val skd = "SKD:$gid:1:${
                        Base64.getEncoder().encodeToString(engine.createGroupSenderKey(gid, session.userId))
                    }"
                    thread(name = "resend-key") {
                        // On supprime les sessions connues avec le demandeur pour qu'elles soient
                        // refaites avant d'envoyer la clé de groupe.
                        engine.knownDevicesFor(senderId).forEach { engine.removeDeviceSession(senderId, it) }
                        val r = sender.send(senderId, skd.toByteArray(Charsets.UTF_8),
                            System.currentTimeMillis(), system = true)
                        if (r !is SesameSender.Result.Sent)
                            System.err.println("CMD_REQ_KEY heal vers ${senderId.take(8)} échec: $r")
                    }
                }
                ws.sendAckDelivered(senderId, messageId); return
            }

            // ── Appels de groupe E2EE ─────────────────────────────────────────
            text.startsWith("E2E_CALL_KEY:") -> {
                val payload  = text.removePrefix("E2E_CALL_KEY:")
                val colonIdx = payload.indexOf(':')
                if (colonIdx > 0) {
                    val roomName = payload.substring(0, colonIdx)
                    val keyRaw   = runCatching {
                        java.util.Base64.getDecoder().decode(payload.substring(colonIdx + 1))
                    }.getOrNull()
                    if (keyRaw != null) callE2EE.onKeyReceived(roomName, senderId, keyRaw)
                }
                ws.sendAckDelivered(senderId, messageId); return
            }

            text.startsWith("CMD_REQ_E2E_KEY:") -> {
                val roomName = text.removePrefix("CMD_REQ_E2E_KEY:")
                callE2EE.handleKeyRequest(roomName, senderId)
                ws.sendAckDelivered(senderId, messageId); return
            }

            // ── Avis à l'auteur (copie / transfert) ───────────────────────────
            text.startsWith("COPY_NOTICE:") || text.startsWith("FORWARD_NOTICE:") -> {
                ws.sendAckDelivered(senderId, messageId)
                handleAvisAuteur(senderId, text, timestamp); return
            }

            // ── NULL_MSG (bruit de fond, invisible) ───────────────────────────
            text == "NULL_MSG" -> {
                ws.sendAckDelivered(senderId, messageId)
                replenishKeysIfNeeded(); return
            }

            // ── RETRY_REQUEST — un pair redemande un message qu'il n'a pas pu déchiffrer
            text.startsWith("RETRY_REQUEST:") -> {
                ws.sendAckDelivered(senderId, messageId)
                handleRetryRequest(senderId, senderDeviceId,
                    text.removePrefix("RETRY_REQUEST:")); return
            }

            // ── Sync multi-appareil (émis par nos autres appareils)
            groupId == null && senderId == session.userId -> {
                handleSync(plaintext)
                ws.sendAckDelivered(senderId, messageId); return
            }
        }

        // ── Message normal ────────────────────────────────────────────────────
        val peerId = groupId ?: senderId
        // Groupe encore inconnu de la table locale : on resynchronise les groupes.
        if (groupId != null && groupStore.get(groupId) == null) syncGroups()
        // Séparer le corps réel du message des métadonnées (réponse, lock de forward)
        val parsedMsg = WirePrefixes.parse(text)

        // ── View-once (🔂) ────────────────────────────────────────────────────
        // Vrai seulement pour une pièce jointe (FILE:) marquée view-once ; toute erreur
        // de lecture du JSON donne un message normal.
        val isViewOnce = parseAttachment(parsedMsg.content)?.viewOnce == true

        messages.insert(MessageStore.StoredMessage(
            messageId          = messageId,
            peerId             = peerId,
            senderId           = senderId,
            content            = parsedMsg.content,
            outgoing           = false,
            timestamp          = timestamp,
            status             = 2,
            expiresAt          = expiryFrom(timestamp, ttlMs),
            replyToId          = parsedMsg.replyToId,
            replyToContent     = parsedMsg.replyToContent,
            // Auteur du message cité, résolu à partir de son identifiant.
            replyToSender      = resolveReplySender(parsedMsg.replyToSenderUuid),
            viewOnce           = isViewOnce,
            transferLocked     = parsedMsg.transferLocked
        ))
        // Le vrai message est enregistré : un substitut « échec de déchiffrement »
        // éventuel pour ce message devient caduc.
        runCatching { messages.deleteForMe("sysfail_$messageId") }

        // Si un message vocal (FILE: audio) arrive, on prépare son téléchargement en avance.
        prefetchIfVoice(parsedMsg.content)

        // Conversation active : accusé de lecture (si activé) et marquage comme lu
        if (_activePeer.value == peerId) {
            if (settingsStore.current.readReceipts) ws.sendAckRead(senderId, messageId)
            messages.markRead(peerId)
        }

        refresh(peerId)
        ensureName(senderId)
        _notifications.tryEmit(peerId)
        ws.sendAckDelivered(senderId, messageId)
    }

    /**
     * Traite une "remise de clé de groupe" (SKD:) — la première fois qu'un expéditeur échange avec un groupe (ou quand la clé change), la recette arrive pour pouvoir déchiffrer ses prochains messages.
     * On l'installe, puis on déclenche HEAL-ON-SKD : si on avait déjà reçu des messages du groupe mais `sans la clé` (stashés), on les rejoue maintenant. C'est ce qui évite qu'un message arrive avant la clé et reste bloqué dans une boîte "impossible à lire".
     */
    private fun handleSkd(senderId: String, senderDeviceId: Int, content: String) {
        val parts = content.removePrefix("SKD:").split(":", limit = 3)
        if (parts.size < 3) return
        val groupId = parts[0]
        val dist = runCatching { Base64.getDecoder().decode(parts[2]) }.getOrNull() ?: return
        val installed = engine.processDistributionMessage(senderId, senderDeviceId, dist)
        if (installed) replayStashedMrm(groupId) // HEAL-ON-SKD
    }

    // ── Multi-Recipient Message entrant ──
    private fun handleMrm(frame: ChatWebSocketClient.WsFrame) {
        val payload = frame.payload ?: return
        val messageId = frame.messageId ?: return
        val timestamp = if (frame.timestamp > 0L) frame.timestamp else System.currentTimeMillis()
        val env = runCatching { gson.fromJson(payload, JsonObject::class.java) }.getOrNull() ?: return
        val enc = runCatching { Base64.getDecoder().decode(env.get("encSenderKey").asString) }.getOrNull() ?: return
        val ct = runCatching { Base64.getDecoder().decode(env.get("ciphertext").asString) }.getOrNull() ?: return

        when (val r = engine.decryptMrmGroup(enc, ct)) {
            is DesktopSealedSender.MrmResult.Ok ->
                processDecrypted(r.senderId, r.deviceId, r.plaintext, messageId, timestamp, frame.ttlMs, r.groupId)

            // Clé de l'expéditeur absente : on garde le message de côté, on demande la clé, puis on acquitte.
            is DesktopSealedSender.MrmResult.NeedSenderKey -> {
                db.stashMrm(r.groupId, r.senderId, messageId, payload, timestamp)
                requestSenderKey(r.senderId, r.groupId)
                ws.sendAckDelivered("", messageId)
            }

            // Pas d'ACK : le serveur re-livrera le message.
            DesktopSealedSender.MrmResult.NotReady ->
                System.err.println("MRM crypto pas prête — PAS d'ack, le serveur re-livrera, msg=${messageId.take(8)}")

            is DesktopSealedSender.MrmResult.DecryptFailed -> {
                if (r.duplicate) {
                    ws.sendAckDelivered(r.senderId ?: "", messageId)
                } else if (r.senderId != null) {
                    System.err.println("MRM DecryptFailed de ${r.senderId.take(8)} groupe=${r.groupId?.take(8)}" +
                        " — substitut + ACK + RETRY, msg=${messageId.take(8)}")
                    insertDecryptFailedNotice(r.senderId, messageId, timestamp, r.groupId ?: r.senderId)
                    ws.sendAckDelivered(r.senderId, messageId)
                    requestRetry(r.senderId, messageId)
                } else {
                    System.err.println("MRM illisible (expéditeur inconnu) — ACK, msg=${messageId.take(8)}")
                    ws.sendAckDelivered("", messageId)
                }
            }
        }
    }

    // Demande à l'expéditeur sa clé de groupe, au plus une fois par délai keyRequestCooldownMs
    // pour un même couple groupe+expéditeur.
    private fun requestSenderKey(senderId: String, groupId: String) {
        val key = "$groupId|$senderId"
        val now = System.currentTimeMillis()
        if (now - (keyRequestAt[key] ?: 0L) < keyRequestCooldownMs) return
        keyRequestAt[key] = now
        thread(name = "req-sender-key") {
            val r = sender.send(senderId, "CMD_REQ_KEY:$groupId".toByteArray(Charsets.UTF_8), now,
                system = true)
            if (r !is SesameSender.Result.Sent)
                System.err.println("CMD_REQ_KEY vers ${senderId.take(8)} échec: $r")
        }
    }

    // MRM : rejeu des messages de groupe mis de côté faute de clé d'expéditeur.
    // Inoffensif (no-op) si aucun message n'est en attente.
    private fun replayStashedMrm(groupId: String) {
        val pending = db.stashedMrmForGroup(groupId)
        if (pending.isEmpty()) return
        for (s in pending) {
            val env = runCatching { gson.fromJson(s.payload, JsonObject::class.java) }.getOrNull()
            val enc = runCatching {
                if (env != null)
                    Base64.getDecoder().decode(env["encSenderKey"].asString)
                else null
            }.getOrNull()
            val ct = runCatching {
                if (env != null)
                    Base64.getDecoder().decode(env["ciphertext"].asString)
                else null
            }.getOrNull()
            // An entry whose payload does not parse, or whose fields are missing or not valid
            // Base64, can never decrypt, so it is dropped instead of being retried forever.
            if (enc == null || ct == null) {
                db.deleteStashedMrm(s.id) // entrée corrompue
                continue
            }
            when (val r = engine.decryptMrmGroup(enc, ct)) {
                is DesktopSealedSender.MrmResult.Ok -> {
                    // Routage via l'identité déchiffrée (r.senderId/r.groupId).
                    processDecrypted(
                        r.senderId,
                        r.deviceId,
                        r.plaintext,
                        s.messageId,
                        s.timestamp,
                        0L,
                        r.groupId,
                    )
                    db.deleteStashedMrm(s.id)
                }

                is DesktopSealedSender.MrmResult.NeedSenderKey, DesktopSealedSender.MrmResult.NotReady ->
                    {} // toujours en attente : on garde la ligne pour le prochain rejeu

                is DesktopSealedSender.MrmResult.DecryptFailed -> {
                    System.err.println(
                        "replay MRM ÉCHEC msg=" + s.messageId.take(8) +
                            (if (r.duplicate) " (doublon)" else " — substitut + RETRY") +
                            " — purge",
                    )
                    // For a duplicate, the message was already handled, so no notice is inserted
                    // and no retry is asked for. In both cases the row is purged.
                    if (!r.duplicate) {
                        insertDecryptFailedNotice(s.senderId, s.messageId, s.timestamp, groupId)
                        requestRetry(s.senderId, s.messageId)
                    }
                    db.deleteStashedMrm(s.id)
                }
            }
        }
    }

    private fun handleTyping(senderId: String?, payload: String?, recording: Boolean) {
        val peer = senderId ?: return
        // STOP only clears the indicator when it belongs to the same peer, so a STOP from one peer
        // never hides another peer's typing hint.
        if (payload == "STOP") {
            if (_typing.value?.peerId == peer) _typing.value = null
            return
        }
        _typing.value = Typing(peer, recording)
        // Each new hint bumps the token; a clearing thread only clears if its token is still the
        // latest, so an older thread never hides a newer hint. Example: hints at 0 s and 4 s give
        // tokens 1 and 2; the first thread wakes at 6 s, sees 2 and does nothing; the indicator
        // clears at 10 s.
        val token = typingToken.incrementAndGet()
        thread(name = "typing-clear") {
            Thread.sleep(TYPING_TTL_MS)
            if (typingToken.get() == token) _typing.value = null
        }
    }

    private fun resolveReplySender(uuid: String?): String? {
        val id = uuid?.takeIf { it.isNotBlank() } ?: return null
        if (id == session.userId) return S.sender_me
        // Falls back to the first 8 characters of the id followed by an ellipsis when there is no
        // known name.
        return directoryStore.get(id)?.displayName?.takeIf { it.isNotBlank() } ?: "${id.take(8)}…"
    }

    private fun handleStatusUpdate(update: ChatWebSocketClient.StatusUpdate?) {
        val uid = update?.userId ?: return
        directoryStore.upsertStatus(uid, update.displayName, update.isOnline, null)
        refreshDirectory()
    }

    private fun ensureName(peerId: String) {
        if (peerId == session.userId) return
        val existing = directoryStore.get(peerId)
        // A lookup is started only when there is no entry or its name is blank. The network call
        // runs on its own thread so the caller is never blocked, and a null reply leaves the
        // directory unchanged.
        if (!existing?.displayName.isNullOrBlank()) return
        thread(name = "resolve-name") {
            val name = usersApi.displayName(peerId)
            if (name != null) {
                directoryStore.upsertName(peerId, name)
                refreshDirectory()
            }
        }
    }

    private fun handleMessage(frame: ChatWebSocketClient.WsFrame) {
        val senderId = frame.senderId ?: return
        val payload = frame.payload ?: return
        val messageId = frame.messageId ?: return
        // Device id and timestamp fall back to 1 and the local clock when the frame carries zero
        // or a negative value.
        val senderDeviceId = if (frame.senderDeviceId > 0) frame.senderDeviceId else 1
        val timestamp = if (frame.timestamp > 0) frame.timestamp else System.currentTimeMillis()
        // A payload that is not valid Base64 is dropped silently and is never acked.
        val ciphertext = runCatching { Base64.getDecoder().decode(payload) }.getOrNull() ?: return
        // A null result means decryption failed. Self-sync messages are acked and a resend is
        // asked of the sending device; messages from others are not acked, so they stay queued on
        // the server. A duplicate (already decrypted) is acked only.
        var doublon = false
        val plaintext = engine.decrypt(senderId, senderDeviceId, ciphertext) { doublon = true } ?: run {
            if (doublon) {
                ws.sendAckDelivered(senderId, messageId)
            } else if (senderId == session.userId) {
                // Self-sync illisible : on acque puis on demande un renvoi à l'appareil émetteur.
                System.err.println("self-sync undecryptable from ${senderId.take(8)}/$senderDeviceId — ack + RETRY")
                ws.sendAckDelivered(senderId, messageId)
                requestSelfRetry(senderDeviceId, messageId)
            } else {
                // On n'acque PAS : le message reste en file côté serveur.
                System.err.println("decrypt failed from ${senderId.take(8)} (left queued)")
            }
            return
        }
        processDecrypted(senderId, senderDeviceId, plaintext, messageId, timestamp, frame.ttlMs)
    }

    /**
     * Expiry is absolute. Example: timestamp 1000 with ttl 5000 expires at 6000; a ttl of zero or
     * less gives no expiry.
     */
    private fun expiryFrom(timestamp: Long, ttlMs: Long): Long? =
        if (ttlMs > 0) timestamp + ttlMs else null

    private fun handleSync(plaintext: ByteArray) {
        val sync = runCatching {
            gson.fromJson(String(plaintext, Charsets.UTF_8), SyncMessage::class.java)
        }
            .getOrNull() ?: return
        when (sync.syncType) {
            "SENT" -> {
                val sent = sync.sent ?: return
                val decoded = runCatching {
                    String(Base64.getDecoder().decode(sent.originalContent), Charsets.UTF_8)
                }.getOrDefault("")
                val parsed = WirePrefixes.parse(decoded)
                // Only FILE: content can be view-once; attachment JSON that does not parse counts
                // as not view-once.
                val viewOnce = parseAttachment(parsed.content)?.viewOnce ?: false
                messages.insert(
                    MessageStore.StoredMessage(
                        messageId = sent.originalMessageId,
                        peerId = sent.destinationUserId,
                        senderId = session.userId,
                        content = parsed.content,
                        outgoing = true,
                        timestamp = sent.originalTimestamp,
                        status = 1,
                        expiresAt = expiryFrom(sent.originalTimestamp, sent.ttlMs ?: 0L),
                        replyToId = parsed.replyToId,
                        replyToContent = parsed.replyToContent,
                        replyToSender = resolveReplySender(parsed.replyToSenderUuid),
                        viewOnce = viewOnce,
                        transferLocked = parsed.transferLocked,
                    ),
                )
                // Applies a receipt that came in before this row existed; take removes it, so it
                // is applied only once.
                prematureAcks.take(sent.originalMessageId)?.let {
                    messages.updateStatus(
                        sent.originalMessageId,
                        it,
                    )
                }
                prefetchIfVoice(parsed.content)
                refresh(sent.destinationUserId)
            }

            "RETRY" -> sync.retry?.let { handleSelfRetryRequest(it) }
            // Annuaire synchronisé : un contact isolé ou la liste complète.
            "CONTACT_UPDATE" -> sync.contactUpdate?.contact?.let { applyContacts(listOf(it)) }
            "CONTACTS" -> {
                // The flag is set only once a full list has been applied; a single CONTACT_UPDATE
                // does not set it.
                sync.contacts?.let { applyContacts(it.contacts); contactsSynced = true }
            }

            // MRM : annuaire de groupes synchronisé
            "GROUPS" -> {
                sync.groups?.let { applyGroups(it.groups); groupsSynced = true }
            }

            "CALL_TAKEN" -> sync.callTaken?.let {
                // Both the one-to-one and the group call controllers are told, since the remote id
                // may belong to either kind of call.
                callController.onCallTakenElsewhere(it.remoteUserId)
                groupCallController.onTakenElsewhere(it.remoteUserId)
            }
        }
    }

    private fun updateReceipt(frame: ChatWebSocketClient.WsFrame, status: Int) {
        val messageId = frame.messageId ?: return
        // Receipts sent by our own user id are ignored.
        if (frame.senderId == session.userId) return
        val updated = messages.updateStatus(messageId, status)
        // Si la ligne n'existe pas encore (l'accusé peut arriver avant que le
        // message n'ait été persisté), on met le statut de côté : il est
        // appliqué juste après l'insertion du message.
        if (updated == 0 && messages.messageById(messageId) == null) {
            prematureAcks.stash(messageId, status)
        }
        refreshConversations()
        val active = _activePeer.value
        // Receipts carry no peer, so the open conversation is always reloaded.
        if (active != null) reloadActive(active)
    }

    /** Rafraîchit la liste des conversations et, si [peerAffected] est le pair ouvert, son fil. */
    private fun refresh(peerAffected: String) {
        refreshConversations()
        // The open thread is reloaded only when it is the affected peer.
        if (_activePeer.value == peerAffected) reloadActive(peerAffected)
    }

    private fun refreshConversations() {
        // Expired messages are purged before each listing, so the summaries never count them.
        messages.purgeExpired()
        _conversations.value = messages.conversations()
        _callHistory.value = messages.callHistory()
    }

    private fun refreshDirectory() {
        _directory.value = directoryStore.all()
        // The contact list is a view of the directory (added, blocked, renamed contacts).
        refreshContacts()
    }

    private fun refreshGroups() {
        _groups.value = groupStore.all()
    }

    // ── Groupes ──────────────────────────────────────────────────

    /** Synchronise les groupes distants puis résout les noms des membres inconnus. */
    private fun syncGroups() {
        thread(name = "group-sync", isDaemon = true) {
            val remoteGroups = groupsApi.list()
            // An empty remote list returns early without touching local groups, so an empty or
            // failed fetch never wipes the local store.
            if (remoteGroups.isEmpty()) return@thread

            // Member ids are collected as a set before the upserts, so a user shared by several
            // groups is looked up at most once below.
            val allMemberIds = remoteGroups.flatMap { it.members ?: emptyList() }.toSet()
            remoteGroups.forEach { g ->
                groupStore.upsert(
                    g.groupId,
                    g.name,
                    g.members ?: emptyList(),
                    g.ownerId,
                    g.callPolicy ?: "",
                    g.myRole ?: "",
                )
                directoryStore.upsertName(g.groupId, g.name)
            }
            refreshDirectory()
            refreshGroups()

            // Names are resolved one request at a time after the groups are already shown, so the
            // group list appears before slow name lookups finish; the second refresh publishes the
            // names found.
            allMemberIds
                .filter { it != session.userId && directoryStore.get(it)?.displayName.isNullOrBlank() }
                .forEach { memberId ->
                    usersApi.displayName(memberId)?.let { name -> directoryStore.upsertName(memberId, name) }
                }
            refreshDirectory()
        }
    }

    /**
     * Change le niveau d'autorisation des appels d'un groupe. Le rappel revient
     * avec le succès et le groupe local est rafraîchi.
     */
    fun definirNiveauAppel(groupId: String, niveau: NiveauAppelGroupe, onResult: (Boolean) -> Unit) {
        thread(name = "niveau-appel-groupe", isDaemon = true) {
            val ok = groupsApi.setCallPolicy(groupId, niveau.valeur)
            if (ok) {
                // Only a group already known locally is rewritten, keeping its members, owner and
                // role and changing just the call level; an unknown group is left for the next
                // sync.
                groupStore.get(groupId)?.let { connu ->
                    groupStore.upsert(
                        groupId = connu.groupId,
                        name = connu.name,
                        members = connu.members,
                        ownerId = connu.ownerId,
                        callPolicy = niveau.valeur,
                        myRole = connu.myRole,
                    )
                }
                refreshGroups()
            }
            onResult(ok)
        }
    }

    fun createGroup(name: String, memberIds: List<String>, niveauAppel: NiveauAppelGroupe = NiveauAppelGroupe.TOUS, onResult: (Boolean) -> Unit) {
        thread(name = "create-group", isDaemon = true) {
            // Le niveau d'autorisation des appels est fixé dès la création.
            val created = groupsApi.create(name, memberIds + session.userId, niveauAppel.valeur)
            if (created != null) {
                groupStore.upsert(
                    created.groupId,
                    created.name,
                    created.members ?: emptyList(),
                    created.ownerId,
                    created.callPolicy ?: "",
                    created.myRole ?: "",
                )
                directoryStore.upsertName(created.groupId, created.name)
                refreshDirectory()
                refreshGroups()
            }
            onResult(created != null)
        }
    }

    fun leaveGroup(groupId: String, onResult: (Boolean) -> Unit) {
        thread(name = "leave-group", isDaemon = true) {
            val ok = groupsApi.leave(groupId, session.userId)
            // A group left is dropped from the local store, then the views are refreshed.
            if (ok) { groupStore.remove(groupId); refreshGroups(); refreshConversations(); refreshDirectory() }
            onResult(ok)
        }
    }

    fun addGroupMembers(groupId: String, userIds: List<String>, onResult: (Boolean) -> Unit) {
        thread(name = "add-members", isDaemon = true) {
            val ok = groupsApi.addMembers(groupId, userIds)
            // Success triggers a full group sync in another thread, so onResult may run before the
            // local member list reflects the change.
            if (ok) syncGroups()
            onResult(ok)
        }
    }

    fun removeGroupMember(groupId: String, targetUserId: String, onResult: (Boolean) -> Unit) {
        thread(name = "remove-member", isDaemon = true) {
            val ok = groupsApi.removeMember(groupId, targetUserId)
            if (ok) syncGroups()
            onResult(ok)
        }
    }

    fun fetchGroupMemberRoles(groupId: String, onResult: (Map<String, String>) -> Unit) {
        thread(name = "fetch-member-roles", isDaemon = true) {
            val members = groupsApi.getGroupMembersWithRoles(groupId)
            onResult(members.associate { it.userId to it.role })
        }
    }

    /**
     * Applique les changements de rôles admin : promeut ceux qui n'étaient pas admin,
     * rétrograde ceux qui ont été décochés. L'owner ne peut pas être retiré.
     */
    fun applyAdminChanges(
        groupId: String,
        currentRoles: Map<String, String>,
        ownerId: String,
        selectedAdminIds: Set<String>,
        onDone: (Map<String, String>) -> Unit,
    ) {
        thread(name = "apply-admin-changes", isDaemon = true) {
            val updated = currentRoles.toMutableMap()
            // Iterates currentRoles, not selectedAdminIds, so a selected id absent from the
            // current roles is never promoted.
            currentRoles.forEach { (userId, role) ->
                if (userId == ownerId) return@forEach
                val shouldBeAdmin = userId in selectedAdminIds
                val isAdmin = role == "admin"
                if (shouldBeAdmin && !isAdmin) {
                    // The role map is updated only when the server confirms, so onDone reports the
                    // roles actually in effect; a failed call leaves the old role in place.
                    if (groupsApi.setMemberRole(groupId, userId, "admin")) updated[userId] = "admin"
                } else if (!shouldBeAdmin && isAdmin) {
                    if (groupsApi.setMemberRole(groupId, userId, "member")) updated[userId] = "member"
                }
            }
            onDone(updated)
        }
    }

    // ── Invite links ─────────────────────────────────────────────

    fun createInviteLink(maxUses: Int = 1, onResult: (token: String?, maxUses: Int?) -> Unit) {
        thread(name = "create-invite", isDaemon = true) {
            val response = inviteApi.create(maxUses)
            onResult(response?.token, response?.maxUses)
        }
    }

    /**
     * Résout un token d'invitation et ajoute le créateur aux contacts (blocked=true).
     * onResult(succès, pseudonyme du créateur ou null)
     */
    fun resolveInvite(token: String, onResult: (success: Boolean, creatorPseudonym: String?) -> Unit) {
        thread(name = "resolve-invite", isDaemon = true) {
            val info = inviteApi.resolve(token)
            if (info == null) {
                onResult(false, null)
                return@thread
            }
            // A blank pseudonym falls back to the creator id, so the contact always gets a
            // non-blank name.
            val name = info.pseudonym.ifBlank { info.creatorId }
            // The creator is stored blocked, so a resolved invite adds a contact without opening
            // contact until it is unblocked.
            directoryStore.upsertContact(info.creatorId, name, isContact = true)
            directoryStore.setBlocked(info.creatorId, true)
            refreshDirectory()
            onResult(true, name)
        }
    }

    // ── Blocage ──────────────────────────────────────────────────

    fun blockContact(userId: String, onResult: (Boolean) -> Unit) {
        thread(name = "block-contact", isDaemon = true) {
            val ok = blockApi.block(userId)
            // The local blocked flag changes only after the server accepts, so the directory never
            // shows a state the server rejected.
            if (ok) { directoryStore.setBlocked(userId, true); refreshDirectory() }
            onResult(ok)
        }
    }

    fun unblockContact(userId: String, onResult: (Boolean) -> Unit) {
        thread(name = "unblock-contact", isDaemon = true) {
            val ok = blockApi.unblock(userId)
            if (ok) { directoryStore.setBlocked(userId, false); refreshDirectory() }
            onResult(ok)
        }
    }

    /**
     * Runs on the calling thread and only changes the local directory; no server call is made.
     */
    fun removeContact(userId: String) {
        directoryStore.removeContact(userId)
        refreshDirectory()
        // The contact list is reloaded directly as well, so the change shows even where
        // refreshDirectory does not update _contacts.
        _contacts.value = directoryStore.contacts()
    }

    /** Résout en arrière-plan les noms des membres dont le display name est absent ou au format UUID. */
    fun resolveMembers(memberIds: List<String>) {
        // Filtering runs on the caller's thread, so the thread starts only when at least one id
        // needs a name; a name still in UUID form counts as missing.
        val unknown = memberIds.filter { id ->
            id != session.userId &&
            (directoryStore.get(id)?.displayName.isNullOrBlank() ||
             DirectoryStore.isUuidFormat(directoryStore.get(id)?.displayName.orEmpty()))
        }
        if (unknown.isEmpty()) return
        thread(name = "resolve-members", isDaemon = true) {
            unknown.forEach { id ->
                usersApi.displayName(id)?.let { name -> directoryStore.upsertName(id, name) }
            }
            refreshDirectory()
        }
    }

    // ── Noms et alias ────────────────────────────────────────────

    fun nomReseauDe(userId: String): String? = runCatching { directoryStore.nomReseau(userId) }.getOrNull()

    fun aliasLocalDe(userId: String): String? = runCatching { directoryStore.aliasLocal(userId) }.getOrNull()

    fun poserAliasLocal(userId: String, alias: String?) {
        // Failures are swallowed; if the alias write throws, the directory is not refreshed.
        runCatching {
            directoryStore.poserAliasLocal(userId, alias)
            refreshDirectory()
        }
    }

    // ── Aides internes ───────────────────────────────────────────

    /** Note vocale prête : fin de la progression, puis lecture du fichier déchiffré. */
    private fun toggleVoiceReady(fileId: String, messageId: String, attachment: FileAttachment, tempFile: File?) {
        clearTransfer(fileId)
        tempFile?.let { DesktopVoicePlayer.start(messageId, it, attachment.duration) }
    }

    /** Pièce jointe prête : fin de la progression, puis remise du fichier déchiffré à [onReady]. */
    private fun loadAttachmentReady(fileId: String, onReady: (File) -> Unit, tempFile: File?) {
        clearTransfer(fileId)
        tempFile?.let(onReady)
    }

    /** JSON d'une bulle d'appel (`CALL:{json}`), tel que le fil et l'onglet des appels le lisent. */
    private fun callJson(
        ev: ChatWebSocketClient.CallEvent,
        isOutgoing: Boolean,
        ongoing: Boolean,
        isMissed: Boolean,
        durationSec: Int,
    ): String = gson.toJson(CallRecord(ev.isVideo, isOutgoing, isMissed, durationSec, ev.isGroup, ongoing))

    companion object {
        const val SYSTEM_DECRYPT_FAILED = "SYSTEM:DECRYPT_FAILED"
        const val SYSTEM_IDENTITY_RESET = "SYSTEM:IDENTITY_RESET"
        const val PREFIXE_AVIS_COPIE = "avis_copie_"
        const val PREFIXE_AVIS_TRANSFERT = "avis_transfert_"
        // A received typing indicator lasts 6 s, and a heartbeat is sent every 2 s. The TTL
        // therefore covers two lost heartbeats before the indicator expires.
        private const val TYPING_TTL_MS = 6000L
        private const val TYPING_HEARTBEAT_MS = 2000L
        // A stop is sent 3 s after the last keystroke, which falls within the receiver's 6 s TTL.
        private const val TYPING_STOP_DELAY_MS = 3000L
        // When the number of prekeys left falls below 20, a batch of 100 is expected to be
        // uploaded.
        private const val PREKEY_LOW_THRESHOLD = 20
        private const val PREKEY_BATCH = 100
        // 48 h
        private const val SIGNED_PREKEY_ROTATION_MS = 172_800_000L

        /** Ligne de la bulle d'appel : émise par moi si l'appel est sortant, sinon par le pair. */
        private fun storedMessage(
            id: String,
            peerId: String,
            outgoing: Boolean,
            ctl: ChatController,
            ts: Long,
            content: String,
        ) = MessageStore.StoredMessage(
            messageId = id,
            peerId = peerId,
            senderId = if (outgoing) ctl.session.userId else peerId,
            content = content,
            outgoing = outgoing,
            timestamp = ts,
            status = 2,
            expiresAt = null,
        )

        /** Returns the original message id behind a copy/forward notice bubble id, or null. */
        fun idOrigineDeLAvis(idBulle: String): String? = when {
            // "avis_copie_m42" yields "m42"; a bare or whitespace-only suffix such as
            // "avis_copie_" yields null rather than an empty id.
            idBulle.startsWith(PREFIXE_AVIS_COPIE) ->
                idBulle.removePrefix(PREFIXE_AVIS_COPIE).takeIf { it.isNotBlank() }
            idBulle.startsWith(PREFIXE_AVIS_TRANSFERT) ->
                idBulle.removePrefix(PREFIXE_AVIS_TRANSFERT).takeIf { it.isNotBlank() }
            else -> null
        }

        /**
         * Opens the protocol store over the same db and session the controller receives, so keys
         * and messages share one database.
         */
        fun create(serverBaseUrl: String, session: PersistedSession, db: DesktopSecureDb): ChatController {
            val protocolStore = DesktopSignalProtocolStore.open(db, session)
            val engine = DesktopCryptoEngine(protocolStore, session.deviceId)
            val messageStore = MessageStore(db)
            return ChatController(session, db, messageStore, engine, serverBaseUrl).also {
                // Hooked before start() so identity changes raised while the controller starts up
                // already reach onPeerIdentityChanged; the fingerprint argument is ignored.
                protocolStore.onIdentityChanged = { userId, _ -> it.onPeerIdentityChanged(userId) }
                it.start()
            }
        }
    }
}
