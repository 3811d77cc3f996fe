package com.cyvofen.govchat.desktop.call.group

/** Vue UI d'un participant de la salle. */
data class ParticipantUi(
    val identity: String,
    val name: String,
    val isLocal: Boolean,
    val isSpeaking: Boolean = false,
    /** Coupé par la modération. */
    val coupe: Boolean = false,
    /** A levé la main. */
    val mainLevee: Boolean = false,
) {
    /** userId : partie de l'identité avant le premier `#`. */
    val userId: String get() = identity.substringBefore('#')
}
