package com.cyvofen.govchat.desktop.call.group

import kotlin.concurrent.thread

/**
 * Surveillant de rétablissement E2EE pour les appels de groupe.
 *
 * Quand un participant ne déchiffre plus le média (`MISSING_KEY`, `DECRYPTION_FAILED` ou
 * `INTERNAL_ERROR`), une demande de clé ([requestKey]) est relancée pour la salle, avec un
 * backoff exponentiel et un plafond.
 * Dès qu'un participant repasse dans un état sain (`KEY_RATCHETED` ou `OK`), il est retiré de
 * la liste des échecs ; quand plus aucun n'échoue, la relance s'arrête. Aucune action si tout
 * va bien.
 *
 * Machine à états minimale (par salle active) :
 *   - IDLE        : aucun participant en échec. Le premier échec DÉMARRE un **unique**
 *                   thread de récupération (gardé par [generation] pour qu'une vieille boucle
 *                   ne relance plus jamais après [onRoomClosed]).
 *   - RECOVERING  : thread démarré ; demande la clé ([requestKey]) à chaque cycle
 *                   (backoff 5s → 10s → 20s → cap 30s), tant qu'il reste des échecs.
 *   - RECOVERED   : quand plus aucun participant n'échoue, [generation] change → la boucle se
 *                   termine ; un nouvel échec repart sur un thread neuf (avec [confirmDelayMs]).
 *
 * Les transitions sont sérialisées par [lock] ; les demandes de clé se font HORS verrou
 * (pour ne jamais bloquer sous le moniteur).
 *
 * @param confirmDelayMs délai avant la première demande de clé.
 * @param backoffStartMs backoff initial entre relances de demande de clé.
 * @param backoffMaxMs plafond du backoff exponentiel.
 * @param requestKey demande une (re)diffusion de clé E2EE pour une salle.
 */
class E2EEFailureWatchdog(
    private val confirmDelayMs: Long = 3_000L,
    private val backoffStartMs: Long = 5_000L,
    private val backoffMaxMs: Long = 30_000L,
    private val requestKey: (roomName: String) -> Unit,
) {
    // États qui déclenchent le rétablissement (le participant est indéchiffrable).
    private val failureStates = setOf("MISSING_KEY", "DECRYPTION_FAILED", "INTERNAL_ERROR")
    // États qui attestent d'un média rétabli — donc aucune action requise.
    private val healthyStates = setOf("OK", "KEY_RATCHETED")

    /** Verrou maître : toutes les transitions d'état sont sérialisées ici. */
    private val lock = Any()
    /** Salle actuellement surveillée ; un changement de salle jette les échecs de l'ancienne. */
    private var roomName: String? = null
    private val failingParticipants = mutableSetOf<String>()
    private var recoveryThread: Thread? = null
    /**
     * Compteur d'ÉPOQUE de rétablissement. Tout arrêt de la récupération (salle changée ou
     * fermée, tous les participants rétablis) l'incrémente sous [lock] ; le `thread` de
     * [demarrerRecoverySousVerrou] capture la valeur à son démarrage et se termine sans jamais
     * relancer si elle a changé.
     */
    private var generation = 0

    /**
     * Rappel d'état d'un participant.
     *
     * @param room salle en cours.
     * @param participantKey identité du participant.
     * @param stateName nom de son état E2EE.
     */
    fun onParticipantState(room: String, participantKey: String, stateName: String) = synchronized(lock) {
        // A null roomName also counts as a change, so the first callback after construction or
        // onRoomClosed sets the room.
        if (this.roomName != room) {
            // Changement de salle : on repart à zéro pour ne pas ressusciter les participants
            // d'une session précédente. On invalide aussi le travail de l'ANCIENNE salle (stopRecovery
            // → generation++) pour qu'il ne relance pas requestKey sur la nouvelle.
            failingParticipants.clear()
            stopRecoveryLocked()
            this.roomName = room
        }

        when {
            // Échec de DÉCHIFFREMENT : on arme la récupération (annoncée au premier échec seulement).
            stateName in failureStates -> {
                // Sampled before add so the log line fires once per recovery episode, not for each
                // additional failing participant.
                val premiere = failingParticipants.isEmpty()
                failingParticipants.add(participantKey)
                if (premiere) println("[E2EEWatchdog] participant indechiffrable ($stateName) room=${room.take(12)} \u2014 recuperation armee")
                demarrerRecoverySousVerrou(room)
            }

            // Média rétabli : quand plus aucun participant n'échoue, la récupération s'arrête.
            stateName in healthyStates -> {
                // remove must succeed first, so a healthy report for a participant never marked
                // failing cannot stop recovery that was started by others.
                if (failingParticipants.remove(participantKey) && failingParticipants.isEmpty()) {
                    println("[E2EEWatchdog] chiffrement retabli pour tous room=${room.take(12)}")
                    stopRecoveryLocked()
                }
            }

            // Échec du CHIFFREMENT local : rien à relancer d'ici, on le signale seulement.
            stateName == "ENCRYPTION_FAILED" ->
                System.err.println("[E2EEWatchdog] echec de CHIFFREMENT local room=${room.take(12)}")

            else -> Unit
        }
    }

    /**
     * Fermeture de la salle : oublie les participants en échec et arrête la récupération en cours.
     */
    fun onRoomClosed() = synchronized(lock) {
        // Clearing before stopping means a loop that wakes between these steps also sees an empty
        // set and exits.
        failingParticipants.clear()
        stopRecoveryLocked()
        roomName = null
    }

    /**
     * Démarre un unique thread de récupération (appelé sous [lock]) s'il n'en tourne pas déjà un.
     */
    private fun demarrerRecoverySousVerrou(room: String) {
        // Only one recovery thread runs at a time; later failures while it is alive just add to
        // the set, and the running loop picks them up because it re-reads the set each cycle.
        if (recoveryThread?.isAlive == true) return
        // ÉPOQUE de CE thread. Chaque tour vérifie `generation == gen` ; elle s'incrémente
        // sur tout arrêt ([stopRecoveryLocked]), ce qui met fin à la boucle.
        val gen = generation

        // Daemon thread so a stuck backoff sleep never keeps the JVM alive; the loop exits when
        // generation, room or the failing set no longer match.
        recoveryThread = thread(name = "gc-e2ee-watchdog", isDaemon = true) {
            try {
                Thread.sleep(confirmDelayMs)
                var backoff = backoffStartMs
                while (stillFailing(gen, room)) {
                    println("[E2EEWatchdog] relance demande de cle E2EE room=${room.take(12)}")
                    // Hors du verrou.
                    runCatching { requestKey(room) }
                        .onFailure { System.err.println("[E2EEWatchdog] echec relance: ${it.message}") }
                    // Backoff exponentiel borné par backoffMaxMs.
                    Thread.sleep(backoff)
                    // Doubling is capped, so with the defaults the waits are 5s, 10s, 20s, 30s,
                    // 30s and so on; the value cannot overflow because it never exceeds
                    // backoffMaxMs.
                    backoff = (backoff * 2).coerceAtMost(backoffMaxMs)
                }
            } catch (_: InterruptedException) {
                // stopRecoveryLocked() a déjà invalidé cette génération.
            }
        }
    }

    /**
     * Avance l'époque et interrompt le thread de récupération afin qu'il se termine.
     */
    private fun stopRecoveryLocked() {
        // Bumping generation ends any loop that captured the old value at its next check, even if
        // the interrupt arrives while it is inside requestKey rather than sleeping.
        generation++
        recoveryThread?.interrupt()
        // Cleared so the next failure starts a fresh thread instead of seeing a dying one still
        // alive and returning early.
        recoveryThread = null
    }

    /**
     * Lit atomiquement si la récupération doit continuer : même époque, même salle et au moins
     * un participant encore en échec.
     */
    private fun stillFailing(gen: Int, room: String): Boolean = synchronized(lock) {
        // Read under the same lock as the transitions, so a room change or closure between cycles
        // is seen before the next key request.
        generation == gen && roomName == room && failingParticipants.isNotEmpty()
    }
}
