/*
 * Holds a lighter group record than GroupInfoDTO: it has plain member IDs, an owner key instead of
 * ownerId, and createdAt as a Long number.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class GroupSnapshot(
    @SerializedName("groupId") val groupId: String,
    @SerializedName("name") val name: String,
    @SerializedName("members") val members: List<String> = emptyList(),
    @SerializedName("owner") val owner: String,
    @SerializedName("createdAt") val createdAt: Long
)
