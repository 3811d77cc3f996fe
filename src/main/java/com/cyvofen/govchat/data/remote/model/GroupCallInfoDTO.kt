package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Gson builds instances without calling the constructor, so the Kotlin defaults here are not
 * applied when a field is missing from the JSON: absent lists become null and absent booleans
 * false despite the non-null types.
 */
data class GroupCallInfoDTO(
    @SerializedName("groupId")
    val groupId: String,

    @SerializedName("roomName")
    val roomName: String,

    @SerializedName("isVideo")
    val isVideo: Boolean,

    // Per-user access token for joining the call
    @SerializedName("token")
    val token: String? = null,

    @SerializedName("lkUrl")
    val lkUrl: String? = null,

    // E2E key for the call; may be null
    @SerializedName("e2eKey")
    val e2eKey: String? = null,

    @SerializedName("participants")
    val participants: List<String> = emptyList(),

    @SerializedName("created")
    val created: Boolean = false,

    // User id of the person who started the call; may be null.
    @SerializedName("initiatorId")
    val initiatorId: String? = null,

    // When true, the initiator has removed all moderation from this room.
    @SerializedName("initiatorModerationRevoked")
    val initiatorModerationRevoked: Boolean = false
)
