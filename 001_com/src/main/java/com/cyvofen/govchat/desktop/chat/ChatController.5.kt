package com.cyvofen.govchat.desktop.chat

import com.google.gson.Gson
import com.cyvofen.govchat.data.remote.model.AdhocCallInfoDTO
import com.cyvofen.govchat.data.remote.model.ContactSnapshot
import com.cyvofen.govchat.data.remote.model.FileAttachment
import com.cyvofen.govchat.data.remote.model.GroupSnapshot
import com.cyvofen.govchat.data.remote.model.ServerInfoDTO
import com.cyvofen.govchat.data.remote.model.SyncMessage
import com.cyvofen.govchat.data.remote.model.SyncRequest
import com.cyvofen.govchat.desktop.call.CallWaitingCoordinator
import com.cyvofen.govchat.desktop.call.DesktopCallController
import com.cyvofen.govchat.desktop.call.adhoc.DesktopAdhocCallController
import com.cyvofen.govchat.desktop.call.group.IsolatedGroupCallController
import com.cyvofen.govchat.desktop.chat.ChatWebSocketClient.WsFrame
import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.net.ProfileApi
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.cyvofen.govchat.desktop.provisioning.SessionStore
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow

class ChatController(
    private val session: PersistedSession,
    private val db: DesktopSecureDb,
    private val messages: MessageStore,
    private val gson: Gson,
    private val groupCallController: IsolatedGroupCallController,
    private val attachments: AttachmentService,
    private val ws: ChatWebSocketClient,
    private val sender: SesameSender,
    private val callController: DesktopCallController,
    private val adhocCallController: DesktopAdhocCallController,
) {
    enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }

    private val directoryStore = DirectoryStore(db)
    private val groupStore = GroupStore(db)
    private val profileApi = ProfileApi(session)

    @Volatile private var contactsSynced = false
    @Volatile private var groupsSynced = false

    private val _connection = MutableStateFlow(ConnectionState.CONNECTING)
    private val _activePeer = MutableStateFlow<String?>(null)
    private val _myDisplayName = MutableStateFlow(session.displayName.ifBlank { session.userId })

    private val _contacts = MutableStateFlow<List<DirectoryStore.Entry>>(emptyList())
    private val _sallesEnAppel = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _appelsP2P = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _serverInfo = MutableStateFlow(ServerInfoDTO())
    private val typingScheduler = Executors.newSingleThreadScheduledExecutor()

    @Volatile private var groupCallPolling = false

    @Volatile
    private var callWaiting: CallWaitingCoordinator? = null

    private fun syncDirectoryFromPrimary() {
        // Each directory kind is requested only until its snapshot has been applied, so reconnects
        // after a full sync send no further requests.
        if (!contactsSynced) requestContacts()
        if (!groupsSynced) requestGroups()
    }

    private fun requestContacts() {
        val req = SyncMessage(
            type = "REQUEST",
            dataType = SyncRequest("CONTACTS"),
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
                type = "REQUEST",
                dataType = SyncRequest("GROUPS"),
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
                callController.setServerCallPreconnect(false)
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
                    callController.setServerCallPreconnect(enabled)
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

    private fun handleAdhocJoinReady(info: AdhocCallInfoDTO) {
        // An ongoing one-to-one call is ended for the upgrade before joining, so only one call
        // runs at a time.
        if (callController.isBusy()) callController.endForUpgrade()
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
        val att =
            msg?.content
                ?.takeIf { it.startsWith("FILE:") }
                ?.let { runCatching { gson.fromJson(it.removePrefix("FILE:"), FileAttachment::class.java) }.getOrNull() }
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

    companion object
}
