/*
 * Participant entry carried in GcEvent.participants; the boolean flags default to false when built
 * in Kotlin.
 */
package com.cyvofen.govchat.desktop.call.group.ipc

data class GcParticipant(
    val identity: String,
    val name: String,
    val isLocal: Boolean = false,
    val isSpeaking: Boolean = false,
    val coupe: Boolean = false,
    val mainLevee: Boolean = false
)
