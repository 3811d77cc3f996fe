package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Blocked user and group IDs received from the server. Both lists default
 * to empty.
 */
data class SyncBlocked(
    @SerializedName("blockedUserIds") val blockedUserIds: List<String> = emptyList(),
    @SerializedName("blockedGroupIds") val blockedGroupIds: List<String> = emptyList()
)
