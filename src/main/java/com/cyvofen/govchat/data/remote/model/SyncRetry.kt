/*
 * Sync payload naming a message to retry and the device that requested the retry.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class SyncRetry(
    @SerializedName("originalMessageId") val originalMessageId: String,
    @SerializedName("requesterDeviceId") val requesterDeviceId: Int
)
