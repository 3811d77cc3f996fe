package com.cyvofen.govchat.desktop.signal

import com.google.gson.Gson
import com.cyvofen.govchat.desktop.net.ApiClient
import java.nio.ByteBuffer
import java.util.Optional
import java.util.UUID
import org.signal.libsignal.metadata.ProtocolException
import org.signal.libsignal.metadata.ProtocolNoSessionException
import org.signal.libsignal.metadata.SealedSessionCipher
import org.signal.libsignal.metadata.certificate.CertificateValidator
import org.signal.libsignal.metadata.certificate.SenderCertificate
import org.signal.libsignal.metadata.protocol.UnidentifiedSenderMessageContent
import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.message.SenderKeyMessage

/**
 * Sealed Sender (enveloppe anonyme) et envoi multi-destinataire des messages de groupe côté desktop :
 *  - obtient le certificat expéditeur serveur et la clé de confiance, persistée via le [DesktopSignalProtocolStore] ;
 *  - scelle les messages 1-à-1 sortants et **unseal** les messages scellés entrants ;
 *  - chiffre/déchiffre les messages de **groupe** multi-recipient (MRM) via SenderKey.
 */
class DesktopSealedSender(
    private val store: DesktopSignalProtocolStore,
    private val myUserId: String,
    private val myDeviceId: Int,
    private val api: ApiClient,
) {
    private val gson = Gson()

    /**
     * This is written by init and read by other methods that may run on other threads.
     */
    @Volatile private var trustRoot: ECPublicKey? = null

    /** Certificat sealed-sender mis en cache (octets décodés de la SenderCertificate). */
    private var cachedCert: ByteArray? = null
    private var certDeviceId: Int = 0
    private var cachedCertIdentityKey: ByteArray? = null

    /** Date d'expiration du certificat en cache (ms epoch). Rafraîchi 60 s avant l'expiration du certificat. */
    private var certExpiresAt: Long = 0L

    fun isAvailable(): Boolean = trustRoot != null

    /** Charge la clé de confiance (cache local puis serveur), à appeler une fois au démarrage. */
    fun init() {
        // The locally stored root is loaded first so unseal can work even when the server call
        // below fails. A server value replaces it and is stored.
        store.loadSealedTrustRoot()?.let { bytes ->
            trustRoot = runCatching { ECPublicKey(bytes) }.getOrNull()
        }
        val resp = runCatching { api.get("/v1/sealed-sender/trust-root") }.getOrNull() ?: return
        if (resp.code !in 200..299) return
        val b64 = field(resp.body, "trustRootPublicKey") ?: return
        val rawBytes = runCatching { java.util.Base64.getDecoder().decode(b64) }.getOrNull() ?: return
        val key = runCatching { ECPublicKey(rawBytes) }.getOrNull() ?: return
        trustRoot = key
        store.saveSealedTrustRoot(rawBytes)
    }

    // ── Sealed sender individuel ────────────────────────────────────────────────────────────────

    /**
     * Chiffre et encapsule [plaintext] pour [recipientId] en sealed sender. Retourne le blob prêt à être
     * transmis en `sealedSenderMessage`, ou null si le scellement est impossible (appareil invalide,
     * certif manquant, erreur).
     */
    fun seal(recipientId: String, recipientDeviceId: Int, plaintext: ByteArray, traficDeService: Boolean = false): ByteArray? =
        sceller(recipientId, recipientDeviceId, plaintext, traficDeService)?.octets

    /** Comme [seal], mais renvoie aussi la clé de ratchet du message interne. */
    fun sceller(recipientId: String, recipientDeviceId: Int, plaintext: ByteArray, traficDeService: Boolean = false): Chiffre? {
        // Device ids must be positive. Zero or a negative id returns null before any network call.
        if (recipientDeviceId <= 0) return null
        val certBytes = getOrFetchCertificate() ?: return null
        return try {
            val senderCert = SenderCertificate(certBytes)
            val cipher = SealedSessionCipher(store, UUID.fromString(myUserId), null, myDeviceId)
            val target = SignalProtocolAddress(recipientId, recipientDeviceId)
            val inner = SessionCipher(store, target).encrypt(plaintext)
            val payload = UnidentifiedSenderMessageContent(
                inner,
                senderCert,
                indiceDeContenu(traficDeService),
                Optional.empty()
            )
            val out = cipher.encrypt(target, payload)
            // Encrypting advanced the session state, so it is saved right away. Otherwise the next
            // message would reuse old ratchet state.
            store.persistSession(target)
            Chiffre(out, cleDeRatchetDe(inner))
        } catch (t: Throwable) {
            null
        }
    }

    /** Résultat du désenveloppage d'un message sealed sender entrant. */
    sealed interface UnsealResult {
        data class Ok(val senderId: String, val deviceId: Int, val plaintext: ByteArray) : UnsealResult
        data class DecryptFailed(
            val senderId: String,
            val duplicate: Boolean = false,
            // senderDeviceId : appareil de l'expéditeur, 0 s'il n'est pas transporté.
            // traficDeService : l'enveloppe scellée portait le contentHint 2.
            val senderDeviceId: Int = 0,
            val traficDeService: Boolean = false
        ) : UnsealResult
        data object Failure : UnsealResult
    }

    /**
     * Désenveloppage d'un message sealed sender entrant. Le certificat expéditeur est validé contre
     * la clé de confiance [trustRoot] chargée par [init].
     */
    fun unseal(envelope: ByteArray): UnsealResult {
        // No sender certificate can be validated without the trust root, so nothing is decrypted.
        val root = trustRoot ?: return UnsealResult.Failure
        return try {
            val cipher = SealedSessionCipher(store, UUID.fromString(myUserId), null, myDeviceId)
            // La validation du certificat est faite dans decrypt.
            val res = cipher.decrypt(CertificateValidator(root), envelope, System.currentTimeMillis())
            val senderId = res.senderUuid.toString()
            // Decryption updated the sender's session, so it is persisted before returning.
            store.persistSession(SignalProtocolAddress(senderId, res.deviceId))
            UnsealResult.Ok(senderId, res.deviceId, res.paddedMessage)
        } catch (e: ProtocolException) {
            // The sender, device and content hint come from the exception, so the caller can react
            // per sender even when decryption fails.
            UnsealResult.DecryptFailed(
                senderId = e.sender,
                duplicate = isDuplicate(e),
                senderDeviceId = e.senderDevice,
                traficDeService = e.contentHint == 2
            )
        } catch (t: Throwable) {
            UnsealResult.Failure
        }
    }

    /**
     * This walks the whole cause chain, because the duplicate error may be wrapped inside other
     * exceptions.
     */
    private fun isDuplicate(e: Throwable): Boolean {
        var cur: Throwable? = e
        while (cur != null) {
            if (cur is DuplicateMessageException) return true
            cur = cur.cause
        }
        return false
    }

    // ── Groupe multi-recipient (MRM) ───────────────────────────────────────────────────────────

    /** Résultat du déchiffrement MRM (groupe) d'un message entrant. */
    sealed interface MrmResult {
        data class Ok(val senderId: String, val deviceId: Int, val groupId: String, val plaintext: ByteArray) : MrmResult
        /** L'enveloppe est valide mais aucune SenderKey n'est encore connue pour ce membre (distribution encore absente). */
        data class NeedSenderKey(val senderId: String, val groupId: String) : MrmResult
        data class DecryptFailed(val senderId: String?, val groupId: String?, val duplicate: Boolean) : MrmResult
        object NotReady : MrmResult
    }

    /**
     * Désenveloppe + déchiffre (SenderKey) une enveloppe **groupe** multi-recipient entrante.
     * L'enveloppe est reconstituée sous la forme `0x22 ‖ encryptedSenderKey ‖ ciphertext`.
     */
    fun decryptMrmGroup(encSenderKey: ByteArray, ciphertext: ByteArray): MrmResult {
        val root = trustRoot ?: return MrmResult.NotReady
        // The envelope is rebuilt by putting this byte first, then the encrypted sender key, then
        // the ciphertext. Changing this order breaks decrypt.
        val wire = byteArrayOf(0x22) + encSenderKey + ciphertext
        val cipher = SealedSessionCipher(store, UUID.fromString(myUserId), null, myDeviceId)
        return try {
            val res = cipher.decrypt(CertificateValidator(root), wire, System.currentTimeMillis())
            // A sealed message with no group id cannot be a group message, so it is reported as
            // failed without persisting the session.
            val gid = res.groupId.map { bytesToGroupId(it) }.orElse(null) ?: return MrmResult.DecryptFailed(res.senderUuid.toString(), null, false)
            store.persistSession(SignalProtocolAddress(res.senderUuid.toString(), res.deviceId))
            MrmResult.Ok(res.senderUuid.toString(), res.deviceId, gid, res.paddedMessage)
        } catch (e: ProtocolNoSessionException) {
            // Pas encore de SenderKey connue pour cet expéditeur.
            val gid = runCatching { e.groupId.map { bytesToGroupId(it) }.orElse(null) }.getOrNull()
            // Without a readable group id, the caller cannot ask for a sender key, so this becomes
            // a plain failure.
            if (gid != null) MrmResult.NeedSenderKey(e.sender, gid) else MrmResult.DecryptFailed(e.sender, null, isDuplicate(e))
        } catch (e: ProtocolException) {
            val gid = runCatching { e.groupId.map { bytesToGroupId(it) }.orElse(null) }.getOrNull()
            // Only the first 8 characters of the sender id are logged.
            System.err.println("MRM rejeté par le protocole sender=${e.sender.take(8)}: ${e.message}")
            MrmResult.DecryptFailed(e.sender, gid, isDuplicate(e))
        } catch (t: Throwable) {
            System.err.println("decryptMrmGroup échec (couche externe): ${t.message}")
            MrmResult.DecryptFailed(null, null, isDuplicate(t))
        }
    }

    private fun bytesToGroupId(bytes: ByteArray): String {
        val bb = ByteBuffer.wrap(bytes)
        // This reads exactly 16 bytes as two big-endian longs. A shorter array throws, which
        // callers turn into a failure.
        return UUID(bb.long, bb.long).toString()
    }

    private fun groupIdBytes(groupId: String): ByteArray {
        val u = UUID.fromString(groupId)
        // This is the inverse of bytesToGroupId and gives 16 bytes in the same big-endian layout.
        return ByteBuffer.allocate(16).putLong(u.mostSignificantBits).putLong(u.leastSignificantBits).array()
    }

    /**
     * Prépare l'envoi d'un **message de groupe** en un seul message multi-recipient.
     *
     * Aucun chiffrement de ratchet ici : [senderKeyMessageBytes] est une SenderKeyMessage déjà chiffrée,
     * enveloppée telle quelle dans un `UnidentifiedSenderMessageContent` portant [groupId] (UUID), puis
     * scellée pour tous les [recipients] via `SealedSessionCipher.multiRecipientEncrypt`.
     *
     * Retourne le blob produit par `multiRecipientEncrypt` ; null si aucun destinataire, certificat
     * indisponible ou erreur.
     */
    fun multiRecipientEncryptGroup(
        groupId: String,
        senderKeyMessageBytes: ByteArray,
        recipients: List<Pair<String, Int>>,
    ): ByteArray? {
        // Returns null before fetching a certificate when there is no one to send to.
        if (recipients.isEmpty()) return null
        val certBytes = getOrFetchCertificate() ?: return null
        return try {
            val content = UnidentifiedSenderMessageContent(
                SenderKeyMessage(senderKeyMessageBytes),
                SenderCertificate(certBytes),
                0,
                Optional.of(groupIdBytes(groupId)),
            )
            val cipher = SealedSessionCipher(store, UUID.fromString(myUserId), null, myDeviceId)
            val targets = recipients.map { SignalProtocolAddress(it.first, it.second) }
            // A single blob covers every address in targets. Each Pair gives the user id and
            // device id.
            cipher.multiRecipientEncrypt(targets, content)
        } catch (t: Throwable) {
            System.err.println("multiRecipientEncryptGroup échec: ${t.message}")
            null
        }
    }

    // ── Certificat d'expéditeur ────────────────────────────────────────────────────────────────

    private fun getOrFetchCertificate(): ByteArray? {
        val now = System.currentTimeMillis()
        val currentIdKey = runCatching { store.identityKeyPair.publicKey.serialize() }.getOrNull()
        // The cached certificate is reused only while it has not expired, was fetched for this
        // same device id, and was issued for the current identity public key. A rotated identity
        // key or an unreadable one forces a new fetch.
        val valid = cachedCert != null && now < certExpiresAt &&
            certDeviceId == myDeviceId && currentIdKey != null && cachedCertIdentityKey?.contentEquals(currentIdKey) == true
        if (valid) return cachedCert

        // Any network error or non-2xx status leaves the cache untouched and returns null.
        val resp = runCatching { api.get("/v1/auth/sender-certificate") }.getOrNull() ?: return null
        if (resp.code !in 200..299) return null
        val b64 = field(resp.body, "certificate") ?: return null
        val bytes = runCatching {
            java.util.Base64.getDecoder().decode(b64)
        }.getOrNull() ?: return null

        // Expiration tirée du certificat lui-même, plafonnée à 30 jours.
        val expiresAtBufferMs = 60_000L // 60s de sécurité avant expiration
        certExpiresAt = runCatching {
            val expiration = SenderCertificate(bytes).expiration
            if (expiration != null) {
                // The cache ends 60 s before the certificate's own expiration, capped at 30 days
                // from now. For example, a certificate expiring in 10 days is reused until 10 days
                // minus 60 s; one expiring in 90 days is reused for 30 days.
                kotlin.math.min(now + 30L * 24 * 60 * 60 * 1000, expiration - expiresAtBufferMs)
            } else {
                // Without an expiration in the certificate, it is cached for 23 hours.
                now + 23L * 60 * 60 * 1000
            }
        }.getOrElse {
            // If the certificate cannot be parsed, the same 23-hour window applies. The bytes are
            // still cached and returned.
            now + 23L * 60 * 60 * 1000 // Repli si le parsing du certif échoue
        }
        cachedCert = bytes
        certDeviceId = myDeviceId
        cachedCertIdentityKey = currentIdKey
        return bytes
    }

    private fun field(body: String?, key: String): String? = body?.let {
        // Malformed JSON, a missing key, or a non-string value all give null.
        runCatching { gson.fromJson(it, Map::class.java)[key] as? String }.getOrNull()
    }
}

/**
 * Sealed Sender : indice du type de contenu de l'envoi scellé — 2 pour le trafic
 * de service, 0 pour le texte.
 */
internal fun indiceDeContenu(traficDeService: Boolean): Int =
    if (traficDeService) 2
    else 0
