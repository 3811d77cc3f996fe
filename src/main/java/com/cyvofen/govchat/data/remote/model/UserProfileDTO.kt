package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * API wire format for user profile.
 */
data class UserProfileDTO(
    @SerializedName("userId")
    val userId: String,
    @SerializedName("displayName")
    val displayName: String,
)
