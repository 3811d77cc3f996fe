/*
 * Result of authentication, holding a status string, the user's ID and a token.
 */
package com.cyvofen.govchat.data.remote.model

data class AuthResponse(
    val status: String,
    val userId: String,
    val token: String
)
