package com.cyvofen.govchat.desktop.call.group

import com.cyvofen.govchat.desktop.chat.SesameSender
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Appel de groupe E2EE : une cle symétrique AES-256 par salle se propage via
 * [SesameSender], message par message à chaque membre.
 * Chaque salle LiveKit a sa propre clé, identifiée par un `roomName` unique.
 *
 * Formats de message :
 *  - `E2E_CALL_KEY:{roomName}:{base64Key}` → distribution (clé AES-256 brute, base64)
 *  - `CMD_REQ_E2E_KEY:{roomName}`          → demande de la clé à un membre
 *
 * Chaque destinataire reçoit son propre envoi via send(system=true) ; la
 * clé brute est transportée en Base64 dans un message texte (voir [E2E_CALL_KEY_PREFIX]).
 *
 * Sécurité :
 *  - Cle AES-256 (32 octets) via SecureRandom
 *  - Correlation par roomName (pas de collision inter-appels)
 *  - Validation : cle recue uniquement de membres autorises du groupe
 *  - Cache par appel : nettoyage a la fin
 */
class DesktopCallE2EEKeyManager(
  private val sender: SesameSender,
  private val myUserId: String,
  private val membersOf: (groupId: String) -> List<String>,
) {
  companion object {
    /** Préfixe texte d'un message de distribution de clé d'appel. */
    const val E2E_CALL_KEY_PREFIX = "E2E_CALL_KEY:"

    /** Préfixe texte d'une demande de clé d'appel. */
    const val CMD_REQ_E2E_KEY_PREFIX = "CMD_REQ_E2E_KEY:"

    /** Temps max d'attente d'une clé demandée. */
    private const val KEY_AWAIT_TIMEOUT_MS = 8_000L
  }

  /** Cache thread-safe : roomName → clé AES-256 (32 octets) */
  private val keyCache = ConcurrentHashMap<String, ByteArray>()

  /** Demandes de clé en vol : un appelant bloque sur future.get() jusqu'à
   *  complétion par [onKeyReceived] (ou timeout). */
  private val pendingAwaiters = ConcurrentHashMap<String, CompletableFuture<ByteArray>>()

  /** Membres autorisés par appel : roomName → Set<userId> (initialisé depuis
   *  [membersOf] à la distribution/demande). Borne l'acceptation d'une clé reçue
   *  et la re-distribution. */
  private val roomMembers = ConcurrentHashMap<String, MutableSet<String>>()

  /** Callback d'application de clé */
  @Volatile var onKeyApplied: ((roomName: String, keyBytes: ByteArray) -> Unit)? = null

  /**
   * Génère une clé AES-256 (ou réutilise celle déjà en cache pour la salle) et la
   * distribue à tous les membres du groupe (fan-out best-effort).
   */
  fun distributeKey(
    roomName: String,
    groupId: String,
    memberIds: List<String>,
  ): ByteArray? = try {
    // A key already cached for the room is reused, so calling distributeKey twice for one room
    // sends the same key again rather than rotating it.
    val key = keyCache[roomName] ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
    keyCache[roomName] = key

    // Autoriser les membres du groupe avant la distribution initiale (validation
    // des clés reçues et des demandes de clé ultérieures).
    val allRecipients = (memberIds + membersOf(groupId)).distinct()
    setAuthorizedMembers(roomName, allRecipients)

    // Clé encodée en base64 dans un message texte, envoyé individuellement à
    // chaque membre via SesameSender.send (pas de broadcast).
    val keyB64 = Base64.getEncoder().encodeToString(key)
    val wireContent = "$E2E_CALL_KEY_PREFIX$roomName:$keyB64"
    // Our own id stays authorized but receives no copy.
    val recipients = allRecipients.filter { it != myUserId }
    var ok = 0
    recipients.forEach { memberId ->
      val r = sender.send(
        recipientId = memberId, plaintext = wireContent.toByteArray(Charsets.UTF_8),
        timestamp = System.currentTimeMillis(), system = true, renvoyable = false,
      )
      // Only Sent counts; other results are tallied as failures without a retry, and an exception
      // from send aborts the remaining sends and returns null even though the key is already
      // cached.
      if (r is SesameSender.Result.Sent) ok++
    }
    // Only the first 12 characters of the room name are logged.
    println("[GroupCall] cle E2EE generee room=${roomName.take(12)} distribuee=$ok/${recipients.size}")
    key
  } catch (e: Exception) {
    System.err.println("[GroupCall] echec generation/distribution cle E2EE: ${e.message}")
    null
  }

  /**
   * Appelé quand un message E2E_CALL_KEY est reçu.
   * Valide que l'emetteur est un membre autorise du groupe avant d'accepter la cle.
   *
   * @param roomName le nom de la salle (identifiant de correlation)
   * @param senderId l'ID de l'emetteur (doit etre membre autorise)
   * @param keyBytes la cle AES-256 recue (32 octets)
   */
  fun onKeyReceived(roomName: String, senderId: String, keyBytes: ByteArray) {
    // Validation membre : la liste provient d'une distribution locale ou d'une
    // requête antérieure ; sans liste connue, la clé n'est pas acceptée (elle
    // sera obtenue via CMD_REQ_E2E_KEY une fois les membres connus).
    val authorized = roomMembers[roomName]
    // A message from our own id skips the membership check, so a self-echo is accepted even before
    // any member list is known.
    if (senderId != myUserId && (authorized == null || senderId !in authorized)) {
      System.err.println("[GroupCall] cle E2EE refusee : ${senderId.take(8)} non membre de ${roomName.take(12)}")
      return
    }

    // Anti-substitution : la clé de la salle ne doit pas diverger. Toute clé
    // reçue qui diffère de la clé en cache est rejetée, la clé en cache fait foi.
    val existing = keyCache[roomName]
    // Comparison is by content, not reference: a re-sent copy of the same 32 bytes passes and only
    // unblocks awaiters, while any other value is dropped and the cached key wins.
    if (existing != null && !existing.contentEquals(keyBytes)) {
      System.err.println("[GroupCall] cle E2EE DIVERGENTE ignoree room=${roomName.take(12)} emetteur=${senderId.take(8)} — la cle de la salle fait foi")
      return
    }

    // Rewriting an equal key is harmless; this line only matters when no key existed yet.
    keyCache[roomName] = keyBytes
    if (existing == null) println("[GroupCall] cle E2EE recue room=${roomName.take(12)}")

    // Débloque d'éventuels awaiters (même quand la clé était déjà présente).
    pendingAwaiters.remove(roomName)?.complete(keyBytes)

    // Applique au moteur hôte uniquement à la première réception de la clé.
    if (existing == null) runCatching { onKeyApplied?.invoke(roomName, keyBytes) }
  }

  /**
   * Tente de recuperer la cle depuis le cache.
   * Si absente, envoie une demande et attend la cle, avec timeout.
   *
   * @param roomName le nom de la salle
   * @param groupId le groupId metier
   * @param memberIds optionnel (liste membres deja connue)
   * @return la cle AES-256 si trouvee/recue, null sinon
   */
  fun awaitKey(roomName: String, groupId: String, memberIds: List<String>? = null): ByteArray? {
    // Mémoriser les membres autorisés pour valider la clé qui va arriver
    if (!memberIds.isNullOrEmpty()) setAuthorizedMembers(roomName, memberIds)

    // Cache hit
    keyCache[roomName]?.let { return it }

    println("[GroupCall] cle manquante room=${roomName.take(12)}, demande en cours")
    val future = CompletableFuture<ByteArray>()
    // Registered before the request goes out, so a reply that arrives during requestKeyFromMembers
    // still finds the future. A second awaitKey for the same room replaces this future, and the
    // first caller then waits out its full timeout.
    pendingAwaiters[roomName] = future
    requestKeyFromMembers(roomName, groupId, memberIds)

    return try {
      // Blocks the calling thread for up to 8 000 ms; both a timeout and a cancel from clearKey
      // land in the catch and give null.
      future.get(KEY_AWAIT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
    } catch (_: Exception) {
      // Removes whatever future is registered for the room, which may belong to a later awaitKey
      // call for the same room.
      pendingAwaiters.remove(roomName)
      System.err.println("[GroupCall] timeout attente cle E2EE room=${roomName.take(12)}")
      null
    }
  }

  /** Sonde non-bloquante : clé en cache pour cette salle, null sinon (pas de
   *  demande réseau). */
  fun getCachedKey(roomName: String): ByteArray? = keyCache[roomName]

  /** Relance une demande de clé auprès des membres autorisés connus. N'attend pas
   *  la clé et ne bloque pas. Sans membre autorisé, ne peut rien demander. */
  fun renewKeyRequest(roomName: String) {
    // Uses only members already recorded for the room; membersOf is not consulted here.
    val targets = roomMembers[roomName]?.filter { it != myUserId }.orEmpty()
    if (targets.isEmpty()) {
      System.err.println("[GroupCall] relance cle impossible : aucun membre connu room=${roomName.take(12)}")
      return
    }
    // Best-effort : une erreur transport ne doit pas planter l'appelant.
    runCatching {
      val content = "$CMD_REQ_E2E_KEY_PREFIX$roomName"
      var sent = 0
      targets.forEach { memberId ->
        val r = sender.send(
          recipientId = memberId, plaintext = content.toByteArray(Charsets.UTF_8),
          timestamp = System.currentTimeMillis(), system = true, renvoyable = false,
        )
        if (r is SesameSender.Result.Sent) sent++
      }
      println("[GroupCall] relance CMD_REQ_E2E_KEY envoyee a $sent/${targets.size} room=${roomName.take(12)}")
    }.onFailure { System.err.println("[GroupCall] echec relance CMD_REQ_E2E_KEY: ${it.message}") }
  }

  /**
   * Enregistre / met a jour la liste de membres autorises pour une salle.
   */
  fun setAuthorizedMembers(roomName: String, members: Collection<String>) {
    // An empty list is ignored rather than clearing the room's members.
    if (roomName.isBlank() || members.isEmpty()) return
    // Members are only ever added, never removed, so a user authorized once stays authorized for
    // the room until clearKey.
    roomMembers.getOrPut(roomName) { ConcurrentHashMap.newKeySet() }.addAll(members)
  }

  /**
   * Traite les commandes CMD_REQ_E2E_KEY reçues.
   * Si on a la cle pour cette salle, la re-distribuer au demandeur.
   *
   * @param roomName la salle demandee
   * @param requesterId l'ID du membre demandeur
   */
  fun handleKeyRequest(roomName: String, requesterId: String) {
    // The key check comes first, so without a key the request is ignored and nothing is logged
    // about who asked.
    val key = keyCache[roomName] ?: run {
      println("[GroupCall] CMD_REQ_E2E_KEY mais pas de cle pour ${roomName.take(12)}")
      return
    }
    if (requesterId == myUserId) return

    // Autorisation : ne re-distribuer qu'à un membre autorisé du groupe
    val authorized = roomMembers[roomName]
    if (authorized == null || requesterId !in authorized) {
      System.err.println("[GroupCall] CMD_REQ_E2E_KEY refuse : ${requesterId.take(8)} non autorise pour ${roomName.take(12)}")
      return
    }

    // Re-distribue la clé dans un thread dédié (l'appelant ne bloque pas).
    kotlin.concurrent.thread(isDaemon = true, name = "gc-e2ee-resend") {
      runCatching {
        val keyB64 = Base64.getEncoder().encodeToString(key)
        val content = "$E2E_CALL_KEY_PREFIX$roomName:$keyB64"
        sender.send(
          recipientId = requesterId, plaintext = content.toByteArray(Charsets.UTF_8),
          timestamp = System.currentTimeMillis(), system = true, renvoyable = false,
        )
        println("[GroupCall] cle E2EE re-distribuee a ${requesterId.take(8)} pour ${roomName.take(12)}")
      }.onFailure { System.err.println("[GroupCall] echec re-distribution cle: ${it.message}") }
    }
  }

  /**
   * Nettoie la cle cachee pour une salle (a la fin de l'appel).
   */
  fun clearKey(roomName: String) {
    // The array is zeroed in place, so any caller still holding the same array from getCachedKey,
    // awaitKey or distributeKey sees all zeros afterwards.
    keyCache.remove(roomName)?.fill(0)
    // cancel(false) makes a blocked awaitKey fail at once instead of waiting for the timeout.
    pendingAwaiters.remove(roomName)?.cancel(false)
    // Dropping the members means a late key or request for this room is refused until members are
    // set again.
    roomMembers.remove(roomName)
    println("[GroupCall] cle E2EE nettoyee room=${roomName.take(12)}")
  }

  private fun requestKeyFromMembers(roomName: String, groupId: String, memberIds: List<String>?) {
    // A non-empty caller list fully replaces the group lookup; the two lists are not merged here.
    val targets = if (!memberIds.isNullOrEmpty()) memberIds else membersOf(groupId)
    if (targets.isEmpty()) {
      System.err.println("[GroupCall] aucun membre pour CMD_REQ_E2E_KEY (group=$groupId)")
      return
    }
    // Memoriser aussi les membres autorises pour cette salle (validation reponse)
    setAuthorizedMembers(roomName, targets)

    val content = "$CMD_REQ_E2E_KEY_PREFIX$roomName"
    // Demande unicast à chaque membre sauf soi-même (best-effort).
    var sent = 0
    targets.forEach { memberId ->
      if (memberId == myUserId) return@forEach
      val r = sender.send(
        recipientId = memberId, plaintext = content.toByteArray(Charsets.UTF_8),
        timestamp = System.currentTimeMillis(), system = true, renvoyable = false,
      )
      if (r is SesameSender.Result.Sent) sent++
    }
    // The total includes our own id, so the ratio can read one short even when every send
    // succeeded.
    println("[GroupCall] CMD_REQ_E2E_KEY envoye a $sent/${targets.size} pour ${roomName.take(12)}")
  }
}
