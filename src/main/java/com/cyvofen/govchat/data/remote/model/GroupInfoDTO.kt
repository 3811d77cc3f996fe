/*
 * Carries one group's details, each property read from the JSON key named in its @SerializedName.
 * members lists plain user IDs, while membersWithRoles pairs each ID with a role as
 * GroupMemberDTO.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * createdAt is a String here but a Long in GroupSnapshot. The nullable lists and strings may still
 * arrive as null.
 */
data class GroupInfoDTO(
    @SerializedName("groupId") val groupId: String,
    @SerializedName("name") val name: String,
    @SerializedName("description") val description: String,
    @SerializedName("avatarUrl") val avatarUrl: String?,
    @SerializedName("ownerId") val ownerId: String,
    @SerializedName("createdAt") val createdAt: String,
    @SerializedName("members") val members: List<String>? = emptyList(),
    @SerializedName("membersWithRoles") val membersWithRoles: List<GroupMemberDTO>? = emptyList(),
    @SerializedName("callPolicy") val callPolicy: String? = null,
    @SerializedName("myRole") val myRole: String? = null
)
