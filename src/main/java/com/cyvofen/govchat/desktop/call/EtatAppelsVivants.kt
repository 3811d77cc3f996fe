package com.cyvofen.govchat.desktop.call

/**
 * État "qui est en appel".
 *
 * - [sallesEnAppel] : pour chaque salle de groupe (`peerId`), l'identifiant
 * d'appel (`callId`) actuellement vivant.
 * - [appelsP2P] : même chose pour les conversations 1-à-1.
 * - [enCommunicationAvec] : `peerId` de l'interlocuteur/la salle de l'appel
 * en cours, ou `null` si aucun.
 */
data class EtatAppelsVivants(
    val sallesEnAppel: Map<String, String> = emptyMap(),
    val appelsP2P: Map<String, String> = emptyMap(),
    val enCommunicationAvec: String? = null,
) {
    /** True si le message correspond à l'appel actuellement en cours. */
    fun enCours(messageId: String, peerId: String, isGroup: Boolean): Boolean {
        // A messageId without the "call:" prefix, or with a blank id after it, is never in
        // progress.
        val callId = callIdDe(messageId) ?: return false
        val identiteQuiTourne = if (isGroup) sallesEnAppel[peerId] else appelsP2P[peerId]
        // A missing or blank live id never matches, even if callId were blank.
        if (identiteQuiTourne.isNullOrBlank() || identiteQuiTourne != callId) return false
        // Pour un appel 1-à-1, le pair doit correspondre à
        // l'interlocuteur effectivement en communication.
        if (!isGroup && enCommunicationAvec != peerId) return false
        // Groups match on callId alone; for example "call:42" with sallesEnAppel[peerId] = "42"
        // returns true.
        return true
    }

    companion object {
        private const val PREFIXE = "call:"

        /** Extrait le callId d'un messageId `call:<id>`, null sinon. */
        fun callIdDe(messageId: String): String? =
            if (messageId.startsWith(PREFIXE)) {
                // "call:" alone or "call:   " yields null, not an empty id.
                messageId.removePrefix(PREFIXE).takeIf { it.isNotBlank() }
            } else {
                null
            }
    }
}
