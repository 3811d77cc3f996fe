/*
 * Request body listing invited IDs, serialized under the JSON key "invitedIds".
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class AdhocCallAddRequest(
    @SerializedName("invitedIds") val invitedIds: List<String>
)
