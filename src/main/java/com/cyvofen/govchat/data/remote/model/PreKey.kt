/*
 * Pre-key with a numeric ID and a public key string.
 */
package com.cyvofen.govchat.data.remote.model

data class PreKey(
    val keyId: Int,
    val publicKey: String
)
