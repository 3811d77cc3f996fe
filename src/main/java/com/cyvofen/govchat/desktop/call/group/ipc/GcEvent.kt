/*
 * Event shape for the JSON-line control channel; every field except evt is nullable.
 */
package com.cyvofen.govchat.desktop.call.group.ipc

data class GcEvent(
    val evt: String,
    val value: String? = null,
    val reason: String? = null,
    val participants: List<GcParticipant>? = null,
    val identity: String? = null
)
