package com.cyvofen.govchat.desktop.chat

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.cyvofen.govchat.data.remote.model.FileAttachment
import com.cyvofen.govchat.desktop.call.group.DesktopCallE2EEKeyManager
import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.net.KeysApi
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.cyvofen.govchat.desktop.signal.DesktopCryptoEngine
import com.cyvofen.govchat.desktop.signal.DesktopSealedSender
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * ChatController — C'est le "chef d'orchestre" principal de l'application de chat.
 * Il ne fait pas lui-même les tâches lourdes, mais il demande aux autres composants (Crypto, Réseau, DB) de les faire.
 * Son rôle principal est de recevoir les messages chiffrés, de les envoyer au déchiffreur, puis de dire à l'interface graphique de se mettre à jour.
 */
class ChatController {

    // L'identité de l'utilisateur connecté (ses infos persistées au login)
    private val session: PersistedSession
    // La base de données locale chiffrée
    private val db: DesktopSecureDb
    // Le stockage des messages
    private val messages: MessageStore
    // Le moteur de chiffrement de bout en bout (gère les clés et protège les conversations)
    private val engine: DesktopCryptoEngine
    // Un traducteur automatique (JSON) pour transformer le texte en objets ou l'inverse
    private val gson: Gson = Gson()

    // ── Anti-déchaînement de demandes de clés ─────────────────────────────────
    // Quand la clé d'un expéditeur manque dans un groupe, on la lui redemande. Si plusieurs messages arrivent très vite, cela provoquerait une tempête de demandes. Cette mémoire retient quand on a déjà demandé la clé pour ce couple groupe+expéditeur, et impose une attente (keyRequestCooldownMs) avant d'oser redemander.
    private val keyRequestAt = ConcurrentHashMap<String, Long>()
    private val keyRequestCooldownMs: Long

    // ── Flux/État réactifs consommables par l'UI Compose ──────────────────────
    private val _notifications: MutableSharedFlow<String>
    private val _activePeer: MutableStateFlow<String>

    private val groupStore: GroupStore
    private val keysApi: KeysApi
    private val settingsStore: SettingsStore

    // Les composants réseau et d'appel pilotés depuis ce contrôleur
    private val ws: ChatWebSocketClient
    // L'envoyeur des messages
    private val sender: SesameSender
    // Les codes secrets pour les appels vidéo
    private val callE2EE: DesktopCallE2EEKeyManager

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
                            System.currentTimeMillis(), isControl = true)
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
        val isViewOnce = parsedMsg.content.startsWith("FILE:") && runCatching {
            Gson().fromJson(parsedMsg.content.removePrefix("FILE:"), FileAttachment::class.java).viewOnce
        }.getOrDefault(false)

        messages.insert(MessageStore.StoredMessage(
            id                 = messageId,
            conversationId     = peerId,
            senderId           = senderId,
            content            = parsedMsg.content,
            isOutgoing         = false,
            timestamp          = timestamp,
            status             = 2,
            expiresAt          = expiryFrom(timestamp, ttlMs),
            replyToId          = parsedMsg.replyToId,
            replyToContent     = parsedMsg.replyToContent,
            // Auteur du message cité, résolu à partir de son identifiant.
            replyToSenderId    = resolveReplySender(parsedMsg.replyToSenderUuid),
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
                isControl = true, isRetry = false)
            if (r !is SesameSender.Result.Sent)
                System.err.println("CMD_REQ_KEY vers ${senderId.take(8)} échec: $r")
        }
    }
}
