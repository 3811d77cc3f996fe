package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.data.remote.model.DeviceInfo
import com.cyvofen.govchat.data.remote.model.ServerInfoDTO
import com.cyvofen.govchat.desktop.call.CallWaiting
import com.cyvofen.govchat.desktop.call.CallWaitingCoordinator
import com.cyvofen.govchat.desktop.call.DesktopCallController
import com.cyvofen.govchat.desktop.call.adhoc.DesktopAdhocCallController
import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.net.ApiClient
import com.cyvofen.govchat.desktop.net.DevicesApi
import com.cyvofen.govchat.desktop.net.GroupCallApi
import com.cyvofen.govchat.desktop.net.UsersApi
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.cyvofen.govchat.desktop.provisioning.SessionStore
import com.cyvofen.govchat.desktop.signal.DesktopCryptoEngine
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class ChatController(
    private val session: PersistedSession,
    private val db: DesktopSecureDb,
    private val messages: MessageStore,
    private val engine: DesktopCryptoEngine
) {

    private val _conversations = MutableStateFlow<List<MessageStore.ConversationSummary>>(emptyList())

    private val _activePeer = MutableStateFlow<String?>(null)

    private val _activeMessages = MutableStateFlow<List<MessageStore.StoredMessage>>(emptyList())

    /** Taille de fenêtre par défaut de la timeline (messages les plus récents). */
    private val messagePage = 50

    /** Taille courante de la fenêtre affichée pour la conversation active (les N messages les plus récents). */
    @Volatile private var activeWindow = messagePage

    private val apiClient = ApiClient(session.baseUrl)

    private val directoryStore = DirectoryStore(db)

    private val usersApi = UsersApi(apiClient)

    private val groupStore = GroupStore(db)

    private val devicesApi = DevicesApi(apiClient)

    /** Nom affiché de notre propre compte, résolu auprès du serveur au démarrage. */
    private val _myDisplayName = MutableStateFlow<String?>(PersonalMetadataProfile.myName(session.baseUrl, session.userId, db))

    private val attachments = AttachmentService(apiClient, session.userId, db)

    private val verification = VerificationManager(db, engine, session.userId)

    private val drafts = DraftStore(db)

    private val settingsStore = SettingsStore(db)

    @Volatile private var lastActivityMs: Long = System.currentTimeMillis()

    private val _autoLockEvents = MutableStateFlow(0)

    val autoLockEvents: StateFlow<Int> = _autoLockEvents

    fun markUnverified(peerId: String) {
        // The second argument tells the verification manager whether this peer is the open
        // conversation.
        verification.markUnverified(peerId, peerId == _activePeer.value)
    }

    private fun markActivity() {
        lastActivityMs = System.currentTimeMillis()
    }

    val directory: StateFlow<Map<String, DirectoryStore.Entry>> = MutableStateFlow<Map<String, DirectoryStore.Entry>>(emptyMap())

    val contacts: StateFlow<List<DirectoryStore.Entry>> = MutableStateFlow<List<DirectoryStore.Entry>>(emptyList())

    private val _groups = MutableStateFlow<List<GroupStore.Group>>(emptyList())

    val groups: StateFlow<List<GroupStore.Group>> = _groups

    private val groupCallStatusApi = GroupCallApi(apiClient)

    private val _sallesEnAppel = MutableStateFlow<Map<String, String>>(emptyMap())

    /** Salles d'appel de groupe en cours, par groupId (vide si aucun appel). */
    val sallesEnAppel: StateFlow<Map<String, String>> = _sallesEnAppel

    val appelsP2P: StateFlow<Map<String, String>> = MutableStateFlow<Map<String, String>>(emptyMap())

    @Volatile private var groupCallPolling = false

    private fun startGroupCallPoller() {
        thread(isDaemon = true, name = "group-call-poll") {
            while (groupCallPolling) {
                val map = LinkedHashMap<String, String>()
                for (g in _groups.value) {
                    // Re-checked inside the loop so that stopping polling does not wait for every
                    // status request.
                    if (!groupCallPolling) break
                    // A failed status request counts as no call for that group rather than ending
                    // the loop.
                    val st = runCatching { groupCallStatusApi.status(g.groupId) }.getOrNull()
                    // Only groups with at least one participant appear, mapped to their room name.
                    // Groups without a call drop out when the map is replaced.
                    if (st != null && st.participants.isNotEmpty()) map[g.groupId] = st.roomName
                }
                _sallesEnAppel.value = map
                // Poll every 30 s. An interrupt during sleep is swallowed, and the loop keeps
                // running while groupCallPolling is true.
                runCatching { Thread.sleep(30_000L) }
            }
        }
    }

    /** Capacités du serveur. */
    val serverInfo: StateFlow<ServerInfoDTO> = MutableStateFlow(ServerInfoDTO())

    /** Statut de frappe de la conversation active, ou null. */
    val typing: StateFlow<Typing?> = MutableStateFlow<Typing?>(null)

    /**
     * One scheduler thread runs the typing timers, the recording heartbeat and the periodic
     * maintenance task, so these never run concurrently with each other.
     */
    private val typingScheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(Thread.ofVirtual().factory())

    private var typingStopFuture: ScheduledFuture<*>? = null

    /** Dernière émission « start » vers le peer actif (epoch ms, 0 = au repos) — anti-spam. */
    @Volatile private var lastTypingSentMs = 0L

    private val ws = ChatWebSocketClient(
        baseUrl = session.baseUrl,
        userId = session.userId
    ) { incoming -> handleIncoming(incoming) }

    /** Coordinateur de l'appel entrant en attente, le cas échéant. */
    @Volatile private var callWaiting: CallWaitingCoordinator? = null

    val callController = DesktopCallController(
        selfId = session.userId,
        baseUrl = session.baseUrl,
        accessToken = ApiClient(session.baseUrl).accessToken { TokenProvider.performRefresh(session.baseUrl, db) },
        tlsPinningEnabled = !DesktopDependencies.skipPinning,
        pinEvaluator = DesktopDependencies.pinEvaluator,
        signCallSignal = { peerId, signalType, payload ->
            engine.signCallSignal(peerId, signalType, payload)
        }
    ) { peerId, signalType, payload, clientMessageId ->
        ws.sendCallSignal(peerId, signalType, payload, clientMessageId)
    }

    val adhocCallController = DesktopAdhocCallController(
        selfId = session.userId,
        baseUrl = session.baseUrl,
        accessToken = ApiClient(session.baseUrl).accessToken { TokenProvider.performRefresh(session.baseUrl, db) },
        tlsPinningEnabled = !DesktopDependencies.skipPinning,
        pinEvaluator = DesktopDependencies.pinEvaluator,
        signCallSignal = { recipientId, signalType, payload ->
            engine.signCallSignal(recipientId, signalType, payload)
        },
        sendCallSignal = { recipientId, signalType, payload, callId ->
            ws.sendCallSignal(recipientId, signalType, payload, callId)
        }
    )

    val waitingCall: StateFlow<CallWaiting?> = MutableStateFlow<CallWaiting?>(null)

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
        val intervalMs = 2L * 24 * 60 * 60 * 1000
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
                engine.rotateSignedPreKey { req -> usersApi.uploadSignedPreKey(req) }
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
            messages.unreadIncomingIds(target).forEach { id -> ws.sendAckRead(target, id) }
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
        if (now - lastTypingSentMs > 2_000L) {
            ws.sendActivity(peer, voice = false, typing = true)
            lastTypingSentMs = now
        }
        // Re-planifie un « stop » après 3 s d'inactivité de frappe.
        typingStopFuture?.cancel(false)
        typingStopFuture = typingScheduler.schedule({
            ws.sendActivity(peer, voice = false, typing = false)
            // Resetting to idle lets the next keystroke send a fresh "start" at once.
            lastTypingSentMs = 0L
        }, 3_000L, java.util.concurrent.TimeUnit.MILLISECONDS)
    }
    private fun stopTyping(peer: String) {
        typingStopFuture?.cancel(false); typingStopFuture = null
        // A "stop" is only sent if a "start" was sent and not yet closed, so clearing an empty
        // field stays silent.
        if (lastTypingSentMs != 0L) {
            ws.sendActivity(peer, voice = false, typing = false)
            lastTypingSentMs = 0L
        }
    }
    private var recordingHeartbeat: ScheduledFuture<*>? = null
    fun onRecordingVoice(active: Boolean) {
        val peer = _activePeer.value ?: return
        markActivity()
        // Any previous heartbeat is cancelled first, even when the indicator setting is off, so a
        // heartbeat never outlives the recording or a change of setting.
        recordingHeartbeat?.cancel(false); recordingHeartbeat = null
        if (!settingsStore.current.typingIndicator) return
        if (active) {
            ws.sendActivity(peer, voice = true, typing = true)
            // Rafraîchit l'indicateur toutes les ~2 s tant que l'enregistrement continue.
            recordingHeartbeat = typingScheduler.scheduleAtFixedRate({
                // runCatching keeps a failed send from throwing. A thrown exception would silently
                // cancel every later run of a fixed-rate task.
                runCatching { ws.sendActivity(peer, voice = true, typing = true) }
            }, 2_000, 2_000, java.util.concurrent.TimeUnit.MILLISECONDS)
        } else {
            ws.sendActivity(peer, voice = true, typing = false)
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
        msg.content == "SYSTEM:IDENTITY_RESET" -> S.home_identity_reset
        msg.content == "SYSTEM:DECRYPT_FAILED" -> S.home_decrypt_failed
        msg.content.startsWith("SYSTEM:") -> msg.content.removePrefix("SYSTEM:")
        else -> msg.content.take(100).replace("\n", " ")
    }
}
