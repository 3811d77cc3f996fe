package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Sync payload reporting that a view-once message was opened.
 *
 * @property messageId The ID of the opened message.
 */
data class SyncViewOnceOpen(
    @SerializedName("messageId") val messageId: String
)
