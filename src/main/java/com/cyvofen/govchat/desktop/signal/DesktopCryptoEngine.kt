package com.cyvofen.govchat.desktop.signal

import com.cyvofen.govchat.data.remote.model.PreKey
import com.cyvofen.govchat.data.remote.model.PublicKeysBundle
import com.cyvofen.govchat.data.remote.model.UploadSignedPreKeyRequest
import com.cyvofen.govchat.desktop.net.ApiClient
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.GroupCipher
import org.signal.libsignal.protocol.groups.GroupSessionBuilder
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * Invalid Base64 makes the decoder throw IllegalArgumentException. Only the one-time PreKey is
 * optional; the signed and Kyber keys are always required.
 */
internal fun toPreKeyBundle(bundle: PublicKeysBundle): PreKeyBundle {
    fun b64(s: String): ByteArray = Base64.getDecoder().decode(s)
    // PreKey optionnelle : on ne fournit les champs de CE PreKey que si le bundle en
    // porte un (preKeyId > 0) ET sa clé est non vide. Sinon on construit un
    // `PreKeyBundle` SANS PreKey (identifiant -1, clé nulle).
    val hasOneTimePrekey = bundle.preKeyId > 0 && bundle.preKeyPublic.isNotEmpty()
    return PreKeyBundle(
        bundle.registrationId, bundle.deviceId,
        if (hasOneTimePrekey) bundle.preKeyId else -1,
        if (hasOneTimePrekey) ECPublicKey(b64(bundle.preKeyPublic)) else null,
        bundle.signedPreKeyId, ECPublicKey(b64(bundle.signedPreKeyPublic)), b64(bundle.signedPreKeySignature),
        IdentityKey(b64(bundle.identityKey), 0),
        bundle.kyberPreKeyId, KEMPublicKey(b64(bundle.kyberPreKeyPublic)), b64(bundle.kyberPreKeySignature)
    )
}

// Moteur Signal desktop : sessions 1:1 par appareil (SessionCipher), Sender Key
// de groupe (GroupCipher/GroupSessionBuilder) et Sealed Sender délégué à
// DesktopSealedSender.
//
// Tout est centré sur l'adresse d'appareil (contact, device distant) :
//  - déchiffrement entrant : `decrypt(senderId, senderDeviceId, …)`.
//  - init de session : `processRemoteBundle(targetId, bundle)`.
//  - envoi sortant : `chiffrer(recipientId, recipientDeviceId, …)` (null si
//    aucune session) ; `hasSession(recipientId, recipientDeviceId)` pour ce test.
//  - `enableSealedSender` / `seal` / `initSealedSender` / `isSealedReady` :
//    chemins enveloppe sealed-sender.
//  - `knownDevicesFor` : device IDs d'un user connus du store (sans bundle-fetch).
//
// Concurrence : un verrou par session sérialise matérialiser→chiffrer→persister.
class DesktopCryptoEngine(
  private val store: DesktopSignalProtocolStore,
  private val myDeviceId: Int,
) {
  private val secureRandom = SecureRandom()
  // regid de chaque appareil destinataire, mis en cache à l'init de session
  // (processRemoteBundle), au rafraîchissement (ensureSessionAndCache) ou lu
  // depuis la session stockée (regIdFor).
  private val recipientRegId = ConcurrentHashMap<Pair<String, Int>, Int>()
  // Verrous par session. Un SessionRecord n'est pas thread-safe ; plusieurs
  // points d'entrée peuvent decrypt/encrypt/archiver la même session
  // concurremment.
  private val sessionLocks = ConcurrentHashMap<Pair<String, Int>, Any>()
  private fun sessionLock(userId: String, deviceId: Int): Any =
    sessionLocks.getOrPut(userId to deviceId) { Any() }

  /**
   * Traite le bundle (prekey) d'un appareil distant et initialise la session
   * vers `(targetId, bundle.deviceId)`.
   * Renvoie true si la session a été initialisée.
   */
  fun processRemoteBundle(targetId: String, bundle: PublicKeysBundle): Boolean = try {
    val signal = toPreKeyBundle(bundle)
    val address = SignalProtocolAddress(targetId, bundle.deviceId)
    // TOFU : si la clé d'identité du bundle diffère de celle épinglée, on jette
    // la session obsolète et on réépingle la clé reçue.
    val existing = store.getIdentity(address)
    if (existing == null || existing != signal.identityKey) {
      if (existing != null) store.deleteSession(address)
      store.saveIdentity(address, signal.identityKey)
    }
    // process puis persist de la session.
    SessionBuilder(store, address).process(signal)
    store.persistSession(address)
    // Épingle la clé d'identité sérialisée du contact sous targetId (empreinte de vérification).
    store.saveContactIdentity(targetId, signal.identityKey.serialize())
    recipientRegId[targetId to bundle.deviceId] = bundle.registrationId
    true
  } catch (_: Throwable) { false }

  /**
   * Rafraîchit le regid en cache depuis le bundle frais, même si une session
   * existe déjà. Une init complète ([processRemoteBundle]) n'a lieu que si
   * aucune session n'existe encore.
   */
  fun ensureSessionAndCache(recipientId: String, bundle: PublicKeysBundle) {
    recipientRegId[recipientId to bundle.deviceId] = bundle.registrationId
    val addr = store.sessionAddresses[recipientId to bundle.deviceId]
      ?: SignalProtocolAddress(recipientId, bundle.deviceId)
    if (!store.containsSession(addr)) processRemoteBundle(recipientId, bundle)
  }

  /** regid d'un appareil du contact : depuis le cache, sinon depuis la session stockée (0 si inconnu). Jamais de bundle-fetch. */
  fun regIdFor(recipientId: String, deviceId: Int): Int {
    recipientRegId[recipientId to deviceId]?.let { return it }
    // Lit le regid depuis la session stockée.
    val addr = store.sessionAddresses[recipientId to deviceId] ?: SignalProtocolAddress(recipientId, deviceId)
    return runCatching {
      store.loadSession(addr)?.remoteRegistrationId ?: 0
    }.getOrNull()?.also { if (it != 0) recipientRegId[recipientId to deviceId] = it } ?: 0
  }

  /** Supprime la session d'un appareil et son regid en cache. */
  fun removeDeviceSession(recipientId: String, deviceId: Int) {
    store.removeDeviceSession(recipientId, deviceId)
    recipientRegId.remove(recipientId to deviceId)
  }

  // Sealed Sender optionnel : null tant que enableSealedSender n'a pas été
  // appelé ; les méthodes correspondantes renvoient alors null / un échec.
  private var sealed: DesktopSealedSender? = null
  fun enableSealedSender(myUserId: String, api: ApiClient) {
    sealed = DesktopSealedSender(store, myUserId, myDeviceId, api)
  }

  /** Lance l'init du Sealed Sender, s'il est activé. */
  fun initSealedSender() { sealed?.init() }

  /** Vrai une fois le Sealed Sender disponible. */
  fun isSealedSenderAvailable(): Boolean = sealed?.isAvailable() ?: false

  /** Scelle le message pour (recipientId, deviceId) ; renvoie les octets de l'enveloppe, ou null. */
  fun seal(recipientId: String, deviceId: Int, plaintext: ByteArray, traficDeService: Boolean = false): ByteArray? =
    sceller(recipientId, deviceId, plaintext, traficDeService)?.octets

  /** Comme [seal], mais renvoie le [Chiffre] complet. */
  fun sceller(recipientId: String, deviceId: Int, plaintext: ByteArray, traficDeService: Boolean = false): Chiffre? =
    sealed?.sceller(recipientId, deviceId, plaintext, traficDeService)

  /** Vrai une fois le Sealed Sender disponible. */
  fun isSealedReady(): Boolean = sealed?.isAvailable() ?: false

  /** Ouvre une enveloppe sealed-sender ; échec si le Sealed Sender n'est pas activé. */
  fun unseal(envelope: ByteArray): DesktopSealedSender.UnsealResult =
    sealed?.unseal(envelope) ?: DesktopSealedSender.UnsealResult.Failure

  // ─── Sender Key (groupes / MRM)

  /** Traite le message de distribution sender-key reçu d'un appareil expéditeur. */
  fun processDistributionMessage(senderId: String, senderDeviceId: Int, distributionBytes: ByteArray): Boolean = try {
    GroupSessionBuilder(store).process(
      SignalProtocolAddress(senderId, senderDeviceId),
      SenderKeyDistributionMessage(distributionBytes),
    )
    true
  } catch (_: Throwable) { false }

  /** Déchiffre un message de groupe MRM ; NotReady si le Sealed Sender n'est pas activé. */
  fun decryptMrmGroup(encSenderKey: ByteArray, ciphertext: ByteArray): DesktopSealedSender.MrmResult =
    sealed?.decryptMrmGroup(encSenderKey, ciphertext) ?: DesktopSealedSender.MrmResult.NotReady

  /** Vrai si une sender key existe pour (myUserId, myDeviceId, groupId). */
  fun hasGroupSenderKey(groupId: String, myUserId: String): Boolean {
    val myAddr = SignalProtocolAddress(myUserId, myDeviceId)
    val groupUuid = UUID.fromString(groupId)
    return store.hasSenderKey(myAddr, groupUuid)
  }

  /** Crée et stocke ma sender key ; renvoie le message de distribution sérialisé. */
  fun createGroupSenderKey(groupId: String, myUserId: String): ByteArray {
    val myAddr = SignalProtocolAddress(myUserId, myDeviceId)
    val groupUuid = UUID.fromString(groupId)
    val dist = GroupSessionBuilder(store)
      .create(myAddr, groupUuid)
    return dist.serialize()
  }

  /**
   * Chiffre avec la sender key de groupe (clé (myUserId, myDeviceId, groupId)).
   * Renvoie le message SenderKey sérialisé, ou null en cas d'échec.
   */
  fun encryptGroup(groupId: String, myUserId: String, plaintext: ByteArray): ByteArray? {
    return try {
      val myAddr = SignalProtocolAddress(myUserId, myDeviceId)
      val groupUuid = UUID.fromString(groupId)
      val cipher = GroupCipher(store, myAddr)
      cipher.encrypt(groupUuid, plaintext).serialize()
    } catch (_: Throwable) { null }
  }

  /** Construit une enveloppe multi-destinataires (MRM) ; null si le Sealed Sender n'est pas activé. */
  fun multiRecipientEncryptGroup(
    groupId: String,
    senderKeyMessage: ByteArray,
    recipients: List<Pair<String, Int>>,
  ): ByteArray? = sealed?.multiRecipientEncryptGroup(groupId, senderKeyMessage, recipients)

  /** Vrai si une session avec chaîne d'envoi existe vers l'appareil destinataire. */
  fun hasSession(recipientId: String, recipientDeviceId: Int): Boolean {
    val address = store.sessionAddresses[recipientId to recipientDeviceId]
      ?: SignalProtocolAddress(recipientId, recipientDeviceId)
    if (!store.containsSession(address)) return false
    val record = store.loadSession(address) ?: return false
    return record.hasSenderChain()
  }

  /** Device IDs triés pour lesquels le store connaît une adresse de session de cet utilisateur. */
  fun knownDevicesFor(userId: String): List<Int> =
    store.sessionAddresses.keys
      .filter { it.first == userId }
      .map { it.second }
      .sorted()

  // Empreinte de ma propre clé d'identité publique.
  fun myIdentityFingerprint(): String =
    formatFingerprint(store.identityKeyPair.publicKey.serialize())

  /** Empreinte de la clé d'identité épinglée du contact ; null si inconnue. */
  fun contactIdentityFingerprint(contactId: String): String? {
    val theirs = store.contactIdentitySerialized(contactId) ?: return null
    return formatFingerprint(theirs)
  }

  // Retire l'octet de version, prend les 12 octets suivants => 24 hex, groupés
  // par 4 avec des tirets => 6 blocs.
  private fun formatFingerprint(publicKeyBytes: ByteArray): String =
    publicKeyBytes.drop(1).take(12).joinToString("") { "%02X".format(it.toInt() and 0xff) }.chunked(4).joinToString("-")

  /** Chiffre pour (recipientId, recipientDeviceId) ; renvoie les octets du message, ou null. */
  fun encrypt(recipientId: String, recipientDeviceId: Int, plaintext: ByteArray): ByteArray? =
    chiffrer(recipientId, recipientDeviceId, plaintext)?.octets

  /**
   * Chiffre pour (recipientId, recipientDeviceId) depuis la session de cet
   * appareil. Renvoie null sans session ou en cas d'échec.
   */
  fun chiffrer(recipientId: String, recipientDeviceId: Int, plaintext: ByteArray): Chiffre? {
    val address = store.sessionAddresses[recipientId to recipientDeviceId]
      ?: SignalProtocolAddress(recipientId, recipientDeviceId)
    if (!store.containsSession(address)) return null
    return synchronized(sessionLock(recipientId, recipientDeviceId)) {
    try {
      // chiffre puis persiste immédiatement (le ratchet a avancé).
      val cipher = SessionCipher(store, address).encrypt(plaintext)
      store.persistSession(address)
      // Joint la clé de ratchet portée par ce message.
      Chiffre(cipher.serialize(), cleDeRatchetDe(cipher))
    } catch (_: Throwable) { null }
    }
  }

  /** Archive l'état courant de la session, pour qu'une nouvelle soit établie. */
  fun archiveSession(recipientId: String, deviceId: Int) {
    val address = store.sessionAddresses[recipientId to deviceId]
      ?: SignalProtocolAddress(recipientId, deviceId)
    synchronized(sessionLock(recipientId, deviceId)) {
      val rec = runCatching { store.loadSession(address) }.getOrNull() ?: return
      rec.archiveCurrentState(); store.storeSession(address, rec); store.persistSession(address)
    }
  }

  /**
   * Vrai si la clé de ratchet donnée correspond à la clé de ratchet courante de
   * la session ; false sans session ou en cas d'échec.
   */
  fun laCleDeRatchetEstCourante(recipientId: String, deviceId: Int, cleDeRatchet: ByteArray): Boolean {
    val address = store.sessionAddresses[recipientId to deviceId]
      ?: SignalProtocolAddress(recipientId, deviceId)
    return synchronized(sessionLock(recipientId, deviceId)) {
      runCatching {
        store.loadSession(address)?.currentRatchetKeyMatches(ECPublicKey(cleDeRatchet))
          ?: false
      }.getOrDefault(false)
    }
  }

  /**
   * Déchiffre un message Signal ou PreKey venant de (senderId, senderDeviceId).
   * Renvoie null en cas d'échec ; pour un message déjà reçu (re-livraison),
   * [siDoublon] est appelé avant, pour que l'appelant le ré-acquitte.
   */
  fun decrypt(senderId: String, senderDeviceId: Int, ciphertext: ByteArray, siDoublon: () -> Unit = {}): ByteArray? {
    val address = store.sessionAddresses[senderId to senderDeviceId]
      ?: SignalProtocolAddress(senderId, senderDeviceId)
    val cipher = SessionCipher(store, address)
    // Sous le même verrou que le chiffrement de cette session : pas d'écrasement concurrent.
    return synchronized(sessionLock(senderId, senderDeviceId)) {
    try {
      val plain = if (isPreKeyMessage(ciphertext)) {
        cipher.decrypt(PreKeySignalMessage(ciphertext))
      } else {
        cipher.decrypt(SignalMessage(ciphertext))
      }
      store.persistSession(address)
      plain
    } catch (_: DuplicateMessageException) { siDoublon(); null
    } catch (_: Throwable) { null }
    }
  }

  /**
   * Construit mon bundle de clés publiques (base64) pour l'upload, avec une
   * nouvelle pré-clé à usage unique.
   */
  fun getMyPublicKeys(): PublicKeysBundle {
    val signed = store.loadSignedPreKey(store.currentSignedPreKeyId)
    val kyber = store.loadKyberPreKey(store.currentKyberPreKeyId)
    val identityPub = store.identityKeyPair.publicKey
    val preKeyId = secureRandom.nextInt(MAX_MEDIUM_INT)
    val oneTime = PreKeyRecord(preKeyId, ECKeyPair.generate())
    store.storeAndPersistPreKey(oneTime)
    return PublicKeysBundle(
      registrationId = store.localRegistrationId,
      deviceId = myDeviceId,
      preKeyId = preKeyId,
      preKeyPublic = b64(oneTime.keyPair.publicKey.serialize()),
      signedPreKeyId = signed.id,
      signedPreKeyPublic = b64(signed.keyPair.publicKey.serialize()),
      signedPreKeySignature = b64(signed.signature),
      identityKey = b64(identityPub.serialize()),
      kyberPreKeyId = kyber.id,
      kyberPreKeyPublic = b64(kyber.keyPair.publicKey.serialize()),
      kyberPreKeySignature = b64(kyber.signature),
    )
  }

  // Génère et persiste `count` pré-clés à usage unique ; renvoie leurs clés publiques.
  fun generateOneTimePreKeys(count: Int): List<PreKey> =
    (0 until count).map {
      val preKeyId = secureRandom.nextInt(MAX_MEDIUM_INT)
      val record = PreKeyRecord(preKeyId, ECKeyPair.generate())
      store.storeAndPersistPreKey(record)
      PreKey(preKeyId, b64(record.keyPair.publicKey.serialize()))
    }

  /**
   * Fait tourner la signed pre-key et la pré-clé Kyber : génère, persiste avant
   * l'upload, envoie, puis ne les promeut que si l'upload a réussi.
   */
  fun rotateSignedPreKey(upload: (UploadSignedPreKeyRequest) -> Boolean): Boolean {
    val idKp = store.identityKeyPair
    val now = System.currentTimeMillis()
    // 1) Nouvelles clés signées par la clé d'identité.
    val spId = secureRandom.nextInt(MAX_MEDIUM_INT)
    val spKp = ECKeyPair.generate()
    val spSig = idKp.privateKey.calculateSignature(spKp.publicKey.serialize())
    val spRec = SignedPreKeyRecord(spId, now, spKp, spSig)
    val kpId = secureRandom.nextInt(MAX_MEDIUM_INT)
    val kpKp = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
    val kpSig = idKp.privateKey.calculateSignature(kpKp.publicKey.serialize())
    val kpRec = KyberPreKeyRecord(kpId, now, kpKp, kpSig)
    // 2) Persiste les nouvelles clés avant l'upload.
    store.persistNewKeysBeforeUpload(spRec, kpRec, now)
    // 3) Upload ; en cas d'échec, on s'arrête là.
    val ok = upload(
      UploadSignedPreKeyRequest(
        signedPreKeyId = spId,
        signedPreKeyPublic = b64(spKp.publicKey.serialize()),
        signedPreKeySignature = b64(spSig),
        identityKey = b64(idKp.publicKey.serialize()),
        kyberPreKeyId = kpId,
        kyberPreKeyPublic = b64(kpKp.publicKey.serialize()),
        kyberPreKeySignature = b64(kpSig),
      )
    )
    if (!ok) return false
    // 4) Upload accepté : les nouvelles clés deviennent courantes.
    store.promoteKeysAfterUpload(spRec, kpRec, now)
    return true
  }

  // Vrai si les octets se lisent comme un PreKeySignalMessage.
  private fun isPreKeyMessage(data: ByteArray): Boolean =
    try { PreKeySignalMessage(data); true }
    catch (_: Throwable) { false }

  private fun b64(bytes: ByteArray): String = encoder.encodeToString(bytes)
  private fun decode(value: String): ByteArray = decoder.decode(value)

  private companion object {
    /** Borne (exclue) des IDs de pré-clés one-time/signed/kyber générés. */
    const val MAX_MEDIUM_INT = 0x00FFFFFF
    val encoder: Base64.Encoder = Base64.getEncoder()
    val decoder: Base64.Decoder = Base64.getDecoder()
  }
}
