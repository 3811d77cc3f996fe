package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Réponse du serveur à la génération d'un code de liaison.
 * - linkingToken : jeton de liaison.
 * - expiresAt : expiration du code.
 */
data class ProvisioningCodeResponse(
    @SerializedName("linkingToken")
    val linkingToken: String,

    @SerializedName("expiresAt")
    val expiresAt: Long
)
