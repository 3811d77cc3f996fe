package com.cyvofen.govchat.desktop.chat

import com.google.gson.Gson
import com.cyvofen.govchat.data.remote.model.ServerInfoDTO
import com.cyvofen.govchat.desktop.call.CallWaiting
import com.cyvofen.govchat.desktop.call.CallWaitingCoordinator
import com.cyvofen.govchat.desktop.call.DesktopCallController
import com.cyvofen.govchat.desktop.call.DesktopCallRingNotifier
import com.cyvofen.govchat.desktop.call.adhoc.DesktopAdhocCallController
import com.cyvofen.govchat.desktop.call.group.DesktopCallE2EEKeyManager
import com.cyvofen.govchat.desktop.call.group.IsolatedGroupCallController
import com.cyvofen.govchat.desktop.call.group.hasActiveWindow
import com.cyvofen.govchat.desktop.data.DesktopSecureDb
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
import com.cyvofen.govchat.desktop.signal.DesktopCryptoEngine
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatController private constructor(
    val session: PersistedSession,
    private val db: DesktopSecureDb,
    private val messages: MessageStore,
    private val engine: DesktopCryptoEngine,
    serverBaseUrl: String,
) {

    enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }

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
     * A refused session only moves the state to DISCONNECTED. It does not close the socket or
     * clear the session token.
     */
    private val apiClient = ApiClient(serverBaseUrl, session.sessionToken, onUnauthorized = { _ ->
        // Session refusée par le serveur.
        _connection.value = ConnectionState.DISCONNECTED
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
    private val _directory = MutableStateFlow<Map<String, DirectoryStore.Entry>>(emptyMap())
    val directory: StateFlow<Map<String, DirectoryStore.Entry>> = _directory.asStateFlow()
    /** Carnet de contacts. */
    private val _contacts = MutableStateFlow<List<DirectoryStore.Entry>>(emptyList())
    val contacts: StateFlow<List<DirectoryStore.Entry>> = _contacts.asStateFlow()
    /** Groupes dont je suis membre. */
    private val _groups = MutableStateFlow<List<GroupStore.Group>>(emptyList())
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

    // ─── WebSocket + émission ───
    private val ws = ChatWebSocketClient(serverBaseUrl, session.sessionToken, session.userId, session.deviceName, ::onWsEvent)
    // Journal des envois non acquittés.
    private val journal = JournalDesEnvois(db)
    /**
     * Group sends go through the same SesameSender, and so through the same unacknowledged-send
     * journal, as one-to-one sends.
     */
    private val sender = SesameSender(session.userId, session.deviceId, engine, keysApi, MessagesApi(apiClient), journal)
    private val groupSender = GroupSender(session.userId, engine, sender, keysApi, groupStore, MessagesApi(apiClient))
    // Clés E2EE des appels (1-à-1 et groupe), transmises via l'émetteur Sesame.
    // [userNames : identifiant → nom du répertoire].
    private val callE2EE = DesktopCallE2EEKeyManager(
        sender, session.userId, userNames = { _directory.value[it]?.name },
    ).also {
        // The group controller is given the same E2EE key manager and a name lookup into the
        // current directory snapshot. Names are resolved on each call, so a directory update
        // applies without rewiring.
        groupCallController.e2ee = it
        groupCallController.nameResolver = { id -> _directory.value[id]?.name }
    }

    @Volatile private var callWaiting: CallWaitingCoordinator? = null

    private val callController = DesktopCallController(
        ws,
        WebRtcApi(apiClient),
        { peerId -> _directory.value[peerId]?.name },
        { text -> _notifications.tryEmit(text) },
        isGroupCallActive = { groupCallController.state.value.hasActiveWindow },
        onP2PCallChanged = { peerId, callId, active ->
            _appelsP2P.value = if (active) _appelsP2P.value + (peerId to callId) else _appelsP2P.value - peerId
        },
    ).also {
        // Direct calls and group calls both report their end to the same coordinator, so a waiting
        // call can be offered once either one finishes.
        it.onTerminated = { callWaiting?.onActiveCallEnded() }
    }

    private val adhocCallController = DesktopAdhocCallController(apiClient, callE2EE).also { adhoc ->
        adhoc.onIncomingInvite = { info -> groupCallController.showAdhocInvite(info) }
        adhoc.onJoinReady = { info -> groupCallController.joinAdhoc(info) }
        adhoc.onEnded = { adhocId -> groupCallController.endAdhoc(adhocId) }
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
            { peerId -> _directory.value[peerId]?.name },
            { roomId -> _groups.value.firstOrNull { it.id == roomId }?.name },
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
    val waitingCall: StateFlow<CallWaiting> = callWaiting!!.waiting

    private var recordingHeartbeat: ScheduledFuture<*>? = null
    @Volatile private var contactsSynced = false
    @Volatile private var groupsSynced = false
    private val retryRequested: MutableSet<String> = Collections.synchronizedSet(HashSet())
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
    }

}
