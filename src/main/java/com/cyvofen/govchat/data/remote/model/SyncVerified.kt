package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Sync payload carrying a contact's identity verification state.
 *
 * @property destinationUserId The contact whose verification state changed.
 * @property identityKeyFingerprint The fingerprint of the contact's identity key.
 * @property state The verification state.
 */
data class SyncVerified(
    @SerializedName("destinationUserId") val destinationUserId: String,
    @SerializedName("identityKeyFingerprint") val identityKeyFingerprint: String,
    @SerializedName("state") val state: String
)
