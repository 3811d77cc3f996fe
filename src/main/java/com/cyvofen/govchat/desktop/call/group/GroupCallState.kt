package com.cyvofen.govchat.desktop.call.group

/** État de l'appel de groupe. */
sealed interface GroupCallState {
    /** Aucun appel, aucune salle. */
    object Idle : GroupCallState

    /** Appel de groupe entrant. */
    data class Incoming(val groupId: String, val isVideo: Boolean, val title: String? = null) : GroupCallState

    /** Connexion à un appel de groupe en cours. */
    data class Joining(val groupId: String) : GroupCallState

    /** Appel de groupe actif. */
    data class Active(
        val groupId: String,
        val roomHandle: Long,
        val isVideo: Boolean,
        val participants: List<ParticipantUi>,
    ) : GroupCallState

    /** Échec de l'appel de groupe. */
    data class Failed(val reason: String) : GroupCallState
}
