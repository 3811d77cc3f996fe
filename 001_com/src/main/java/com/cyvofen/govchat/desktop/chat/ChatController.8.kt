package com.cyvofen.govchat.desktop.chat

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.cyvofen.govchat.data.remote.model.FileAttachment
import com.cyvofen.govchat.data.remote.model.SyncMessage
import com.cyvofen.govchat.desktop.call.DesktopCallController
import com.cyvofen.govchat.desktop.call.group.IsolatedGroupCallController
import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.net.UsersApi
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.cyvofen.govchat.desktop.signal.DesktopCryptoEngine
import com.cyvofen.govchat.desktop.signal.DesktopSealedSender
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class ChatController(private val session: PersistedSession) {
    private val db = DesktopSecureDb(session.dbPassphrase)
    private val messages = MessageStore(db)
    private val engine = DesktopCryptoEngine(session.userId, session.deviceId)
    private val gson = Gson()

    private val _conversations =
        MutableStateFlow<List<MessageStore.ConversationSummary>>(emptyList())
    private val _callHistory = MutableStateFlow<List<MessageStore.StoredMessage>>(emptyList())
    private val _activePeer = MutableStateFlow<String?>(null)

    private val directoryStore = DirectoryStore(db)
    private val usersApi = UsersApi(session.token)
    private val groupStore = GroupStore(db)
    private val groupCallController = IsolatedGroupCallController(session)
    private val _directory =
        MutableStateFlow<Map<String, DirectoryStore.Entry>>(directoryStore.all())

    private val _groups = MutableStateFlow(groupStore.all())

    private val _typing = MutableStateFlow<Typing?>(null)

    private val typingToken = AtomicLong(0) // retombée 6 s après le dernier indice « écrit »

    private val ws = ChatWebSocketClient(session)
    private val callController = DesktopCallController(session)

    @Volatile
    private var contactsSynced: Boolean = false

    @Volatile
    private var groupsSynced: Boolean = false

    private val prematureAcks = PrematureAcks()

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
            Thread.sleep(6000)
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
        // the server.
        val plaintext = engine.decrypt(senderId, senderDeviceId, ciphertext) ?: run {
            if (senderId == session.userId) {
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
                val viewOnce = if (parsed.content.startsWith("FILE:")) {
                    runCatching {
                        gson.fromJson(
                            parsed.content.removePrefix("FILE:"),
                            FileAttachment::class.java,
                        ).viewOnce
                    }.getOrDefault(false)
                } else {
                    false
                }
                messages.insert(
                    MessageStore.StoredMessage(
                        id = sent.originalMessageId,
                        conversationId = sent.destinationUserId,
                        senderId = session.userId,
                        content = parsed.content,
                        isSent = true,
                        timestamp = sent.originalTimestamp,
                        status = 1,
                        expiresAt = expiryFrom(sent.originalTimestamp, sent.ttlMs ?: 0L),
                        replyToId = parsed.replyToId,
                        replyToContent = parsed.replyToContent,
                        replyToSender = resolveReplySender(parsed.replyToSenderUuid),
                        isViewOnce = viewOnce,
                        secretMode = parsed.transferLocked,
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
    }

    /** Feed UI : groupes connus. */
    val groups: StateFlow<List<GroupStore.Group>> = _groups

    private fun refreshGroups() {
        _groups.value = groupStore.all()
    }

    val contacts: StateFlow<List<DirectoryStore.Entry>> =
        _directory.map { map ->
            map.values.sortedWith(
                compareBy({ it.displayName.isNullOrBlank() }, { it.displayName ?: it.userId }),
            )
        }
            .stateIn(CoroutineScope(Dispatchers.Default), SharingStarted.Eagerly, emptyList())
}
