package com.cyvofen.govchat.desktop.chat

/** Où envoyer l'avis « message lu ». */
sealed class DestinationAvis {
    /**
     * A group takes priority over a direct contact when both are present.
     */
    data class Groupe(val groupId: String) : DestinationAvis()
    data class Direct(val contactId: String) : DestinationAvis()
    /** N'envoie rien. */
    object Ignore : DestinationAvis()
}
