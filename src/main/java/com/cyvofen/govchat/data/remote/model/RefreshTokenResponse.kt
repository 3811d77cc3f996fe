package com.cyvofen.govchat.data.remote.model

/**
 * Réponse du renouvellement de jeton.
 */
data class RefreshTokenResponse(
    val token: String,
    val expiresIn: String
)
