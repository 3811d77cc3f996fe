/*
 * Control message sent as one JSON line by writeLine; every field except cmd defaults to null or
 * false.
 */
package com.cyvofen.govchat.desktop.call.group.ipc

data class GcCommand(
    val cmd: String,
    val url: String? = null,
    val token: String? = null,
    val keyB64: String? = null,
    val isVideo: Boolean = false,
    val on: Boolean = false,
    val attributes: Map<String, String>? = null
)
