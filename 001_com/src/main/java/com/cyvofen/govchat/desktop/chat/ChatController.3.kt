package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow

class ChatController(
    private val session: PersistedSession,
    private val db: DesktopSecureDb,
    private val messages: MessageStore,
    private val groupStore: GroupStore,
    /** Chemin 1:1 : envoi Sesame. */
    private val sender: SesameSender,
    /** Chemin groupe. */
    private val groupSender: GroupSender,
) {

    enum class ConnectionState {
        CONNECTING,
        CONNECTED,
        DISCONNECTED,
    }

    private val _connection = MutableStateFlow<ConnectionState>(ConnectionState.DISCONNECTED)
    private val _activePeer = MutableStateFlow<String?>(null)
    private val _sendState = MutableStateFlow<SendState>(SendState.Idle)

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
                conversationId = peer,
                senderId = session.userId,
                content = content, // affichage local sans les en-têtes
                outgoing = true,
                timestamp = timestamp,
                status = 0, // en cours
                expiresAt = if (ttlMs > 0) timestamp + ttlMs else null,
                replyToMessageId = replyTo?.messageId,
                replyPreview = replyPreview,
                replyToUserId = replyToUserId,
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
                sender.send(msg.senderId, avis.toByteArray(Charsets.UTF_8), System.currentTimeMillis(), isAuthorNotice = true)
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
                conversationId = targetPeerId,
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
                // The stored content and the original timestamp are reused, so receivers see the
                // same id and time as the first attempt.
                val r = groupSender.send(peerId, msg.content.toByteArray(Charsets.UTF_8), messageId, msg.timestamp, ttlMs)
                if (r is GroupSender.Result.Sent) {
                    broadcastSyncSent(peerId, messageId, msg.timestamp, msg.content, isGroup = true, ttlMs = ttlMs)
                } else {
                    failReason = groupSendErrorReason(r)
                }
                sent = r is GroupSender.Result.Sent
            } else {
                val result = sender.send(peerId, msg.content.toByteArray(Charsets.UTF_8), msg.timestamp, messageId, ttlMs)
                if (result is SesameSender.Result.Sent) {
                    broadcastSyncSent(peerId, messageId, msg.timestamp, msg.content, ttlMs = ttlMs)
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
}
