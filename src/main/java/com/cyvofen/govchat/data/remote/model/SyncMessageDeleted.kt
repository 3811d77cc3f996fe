/*
 * Carries the IDs of messages deleted in one conversation, plus a scope string this class does not
 * constrain.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class SyncMessageDeleted(
    @SerializedName("messageIds")       val messageIds       : List<String>,
    @SerializedName("scope")            val scope            : String,
    @SerializedName("conversationId")   val conversationId   : String
)
