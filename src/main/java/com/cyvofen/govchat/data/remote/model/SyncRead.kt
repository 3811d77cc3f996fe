/*
 * Lists message IDs reported as read; nothing here rejects an empty list.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class SyncRead(
    @SerializedName("messageIds") val messageIds : List<String>
)
