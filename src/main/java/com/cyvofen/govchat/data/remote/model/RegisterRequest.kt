package com.cyvofen.govchat.data.remote.model

/**
 * The password field is named as a hash, and only the pseudonym identifies the account in this
 * request.
 */
data class RegisterRequest(
    val pseudonym: String,
    val passwordHash: String,
    // Optional; left null when no bundle is supplied.
    val preKeyBundle: PublicKeysBundle? = null,
    // Optional device label.
    val deviceName: String? = null
)
