package com.cyvofen.govchat.desktop.chat

/**
 * Un candidat sélectionnable dans le sélecteur de mention.
 */
data class MentionCandidate(
    val userId: String,
    val displayName: String
)
