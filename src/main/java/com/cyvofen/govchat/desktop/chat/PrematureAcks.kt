package com.cyvofen.govchat.desktop.chat

/**
 * Accusés (reçu / lu) arrivés avant que leur message ne soit enregistré : le statut est mis de
 * côté par id de message, puis appliqué une seule fois à l'insertion du message.
 */
class PrematureAcks {
    private val enAttente = HashMap<String, Int>()

    /** Met de côté [status] pour [messageId] ; le plus avancé des statuts reçus est gardé. */
    @Synchronized
    fun stash(messageId: String, status: Int) {
        enAttente.merge(messageId, status, ::maxOf)
    }

    /** Retire et rend le statut mis de côté pour [messageId], ou `null`. */
    @Synchronized
    fun take(messageId: String): Int? = enAttente.remove(messageId)
}
