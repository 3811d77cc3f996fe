/*
 * Pairs one user ID with a role string; GroupInfoDTO.membersWithRoles holds a list of these.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class GroupMemberDTO(
    @SerializedName("userId") val userId: String,
    @SerializedName("role") val role: String
)
