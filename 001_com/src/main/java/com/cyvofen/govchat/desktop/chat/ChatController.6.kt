package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.i18n.I18n
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.net.KeysApi
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.cyvofen.govchat.desktop.signal.DesktopCryptoEngine
import com.cyvofen.govchat.desktop.signal.DesktopSealedSender
import java.util.Base64

class ChatController {

    private val session: PersistedSession
    private val keysApi: KeysApi
    private val engine: DesktopCryptoEngine
    private val messages: MessageStore
    private val directoryStore: DirectoryStore
    private val groupStore: GroupStore
    private val ws: ChatWebSocketClient
    private val journal: JournalDesEnvois
    private val sender: SesameSender
    private val groupSender: GroupSender
    private val retryRequested = mutableSetOf<String>()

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
            targetMessageId = messageId,
            receiverId = if (isGroup) null else peerId,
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
        val prekeys = engine.generateOneTimePreKeys(100)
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
            } else if (r.traficDeService) {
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
                    content = "SYSTEM:IDENTITY_RESET",
                    outgoing = false,
                    timestamp = System.currentTimeMillis(),
                    status = 2,
                    replyToId = null,
                ),
            )
            refresh(userId)
        }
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
                    content = "SYSTEM:DECRYPT_FAILED",
                    outgoing = false,
                    timestamp = timestamp,
                    status = 2,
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
            groupeId = if (estGroupeVisible) conversationOrigine else null,
            peerOrigine = if (estGroupeVisible) null else conversationOrigine,
            expediteur = auteurDuGeste,
            aUneConversationAvecAuteur = messages.recentMessages(auteurDuGeste, 1).isNotEmpty(),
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
        val kind = if (estTransfert) "avis_transfert_" else "avis_copie_"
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
                        receiverId = senderId,
                        plaintext = "RETRY_REQUEST:$failedMessageId".toByteArray(),
                        timestamp = System.currentTimeMillis(),
                        // Ciblé sur l'appareil d'origine quand connu ; 0 = inconnu,
                        // pas de ciblage.
                        deviceId = senderDeviceId.takeIf { it > 0 },
                        system = true,
                        notify = false,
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
                        wireBytes = contenuSurLeFil(original),
                        messageId = original.messageId,
                        timestamp = original.timestamp,
                        ttlMs = effectiveTtl(original.peerId),
                        receiverIds = setOf(requesterId),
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
                laCleEstCourante = laCleEstCourante,
                aContenuEngage = contenu != null,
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
                        receiverId = requesterId,
                        plaintext = "NULL_MSG".toByteArray(),
                        timestamp = System.currentTimeMillis(),
                        // Ciblé sur l'appareil demandeur.
                        deviceId = requesterDev,
                        system = true,
                        notify = false,
                    )
                }
                is DecisionRenvoi.Renvoyer -> {
                    // archiverDabord requires a session restore before resending. If the restore
                    // fails, the resend is dropped.
                    if (decision.archiverDabord && !retablirSessionAvec(requesterId, requesterDev)) return@Thread
                    sender.send(
                        receiverId = requesterId,
                        plaintext = contenu!!,
                        timestamp = original?.timestamp ?: System.currentTimeMillis(),
                        sourceMessageId = failedMessageId,
                        ttlMs = effectiveTtl(requesterId),
                        deviceId = requesterDev,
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
}
