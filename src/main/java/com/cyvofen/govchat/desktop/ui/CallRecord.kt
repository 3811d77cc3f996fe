package com.cyvofen.govchat.desktop.ui

/** Entrée du journal d'appels. */
/**
 * Call-record metadata.
 * [durationSeconds] is the call's elapsed time in seconds.
 */
internal data class CallRecord(
    val isVideo: Boolean,
    val isOutgoing: Boolean,
    val isMissed: Boolean,
    val durationSeconds: Int,
    val isGroup: Boolean = false,
    val ongoing: Boolean = false,
    /** Nombre de participants ; 0 par défaut. */
    val participants: Int = 0
)
