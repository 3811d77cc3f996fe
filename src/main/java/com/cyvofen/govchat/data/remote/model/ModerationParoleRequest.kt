/*
 * Gson request body that sends a list of user IDs under "userIds".
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class ModerationParoleRequest(
    @SerializedName("userIds")
    val userIds: List<String>
)
