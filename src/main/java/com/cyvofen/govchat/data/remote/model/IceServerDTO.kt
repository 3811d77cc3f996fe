/*
 * Describes one ICE server: its URLs, plus an optional username and credential.
 */
package com.cyvofen.govchat.data.remote.model

data class IceServerDTO(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null
)
