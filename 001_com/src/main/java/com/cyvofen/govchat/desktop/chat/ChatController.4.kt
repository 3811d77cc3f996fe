package com.cyvofen.govchat.desktop.chat

import com.google.gson.Gson
import com.cyvofen.govchat.data.remote.model.FileAttachment
import com.cyvofen.govchat.data.remote.model.SyncCallTaken
import com.cyvofen.govchat.data.remote.model.SyncMessage
import com.cyvofen.govchat.data.remote.model.SyncRetry
import com.cyvofen.govchat.data.remote.model.SyncSent
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.cyvofen.govchat.desktop.signal.DesktopCryptoEngine
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.UUID
import kotlin.concurrent.thread

class ChatController(
    private val session: PersistedSession,
    private val messages: MessageStore,
    private val engine: DesktopCryptoEngine,
    private val gson: Gson,
) {
    /** État de connexion au serveur. */
    enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }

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
            nonce = "",
            ciphertextHash = "",
            filename = file.name,
            mimeType = mimeType,
            sizeBytes = file.length(),
            durationSec = durationSec,
            waveform = waveform,
        )
        // The placeholder is stored with status 0 and empty fileId, nonce and hash, so the send
        // row appears at once. Its expiry is measured from the same timestamp that is sent later,
        // for example 1000 + 60000 = 61000.
        messages.insert(
            MessageStore.StoredMessage(
                messageId = messageId, peerId = target, senderId = session.userId,
                content = "FILE:${gson.toJson(pending)}",
                outgoing = true, timestamp = timestamp, status = 0,
                expiresAt = if (ttlMs > 0L) timestamp + ttlMs else null,
            ),
        )
        refresh(target)
        _sendState.value = SendState.Sending

        thread(name = "chat-send-file") {
            try {
                // Chiffre + envoie le fichier sur le blob store, avec progression.
                val uploaded = attachments.encryptAndUpload(file) { frac, label ->
                    sendFileProgress(messageId, frac, label)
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
                    durationSec = durationSec, waveform = waveform,
                    // Vue unique selon le réglage par défaut de la discussion.
                    viewOnce = viewOnceDefault(target),
                )
                val content = "FILE:${gson.toJson(attachment)}"
                var failReason: String? = null
                val ok = if (isGroup) {
                    // Envoi de groupe.
                    val sent = groupSender.send(target, content.toByteArray(Charsets.UTF_8), messageId, timestamp, ttlMs)
                    if (sent !is GroupSender.Result.Sent) failReason = groupSendErrorReason(sent)
                    sent is GroupSender.Result.Sent
                } else {
                    // Chiffrage + transport = affaire de [SesameSender].
                    val result = sender.send(target, content.toByteArray(Charsets.UTF_8), timestamp, messageId, ttlMs)
                    if (result !is SesameSender.Result.Sent) failReason = sendErrorReason(result)
                    result is SesameSender.Result.Sent
                }
                if (ok) {
                    // Only on success is the placeholder JSON replaced with the real attachment
                    // and the status set to 1. A failed message keeps the placeholder content.
                    messages.updateContentAndStatus(messageId, content, 1)
                    // Sync : reflète l'envoi vers les autres devices.
                    broadcastSyncSent(target, messageId, timestamp, content, isGroup, ttlMs)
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
        if (!content.startsWith("FILE:")) return
        val att = runCatching { gson.fromJson(content.removePrefix("FILE:"), FileAttachment::class.java) }
            .getOrNull() ?: return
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
            onProgress = { frac, label -> openAttachmentProgress(attachment.fileId, frac, label) },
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
            onProgress = { frac, label -> toggleVoiceProgress(attachment.fileId, frac, label) },
            onReady = { tempFile -> toggleVoiceReady(attachment.fileId, messageId, attachment, tempFile) },
        )
    }

    /**
     * Charge la pièce jointe déchiffrée dans un fichier temporaire et le transmet via [onReady].
     */
    fun loadAttachment(attachment: FileAttachment, onReady: (File) -> Unit) {
        attachments.load(attachment,
            onProgress = { frac, label -> loadAttachmentProgress(attachment.fileId, frac, label) },
            onReady = { tempFile -> loadAttachmentReady(attachment.fileId, onReady, tempFile) },
        )
    }

    /**
     * Exporte la pièce jointe vers [dest] en tâche de fond ; en cas d'échec, une erreur est signalée.
     */
    fun exportAttachment(attachment: FileAttachment, dest: File) {
        thread(name = "export-attachment") {
            val ok = attachments.exportTo(attachment, dest) { frac, label ->
                exportAttachmentProgress(attachment.fileId, frac, label)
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
            type = "SENT",
            sent = SyncSent(
                destinationUserId = destinationUserId,
                timestamp = timestamp,
                messageId = messageId,
                plaintextBase64 = Base64.getEncoder().encodeToString(plaintext.toByteArray(Charsets.UTF_8)),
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
            type = "CALL_TAKEN",
            callTaken = SyncCallTaken(remoteUserId = remoteUserId, hardUnavailable = false, timestamp = System.currentTimeMillis()),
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
                type = "RETRY",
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
            type = "SENT",
            sent = SyncSent(
                destinationUserId = msg.peerId,
                timestamp = msg.timestamp,
                messageId = msg.messageId,
                plaintextBase64 = Base64.getEncoder().encodeToString(content.toByteArray(Charsets.UTF_8)),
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

}
