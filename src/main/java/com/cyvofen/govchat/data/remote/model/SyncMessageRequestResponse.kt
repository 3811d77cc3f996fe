/*
 * Pairs a conversation ID with a free-form response string for a message request.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class SyncMessageRequestResponse(
    @SerializedName("conversationId") val conversationId : String,
    @SerializedName("response")       val response       : String
)
