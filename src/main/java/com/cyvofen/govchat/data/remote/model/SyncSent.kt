/*
 * Sync payload mirroring a message sent to a user or group, with its original ID, timestamp and
 * content; ttlMs is optional and null by default, and isGroup defaults to false when built in
 * Kotlin.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class SyncSent(
    @SerializedName("destinationUserId") val destinationUserId: String,
    @SerializedName("originalTimestamp") val originalTimestamp: Long,
    @SerializedName("originalMessageId") val originalMessageId: String,
    @SerializedName("originalContent") val originalContent: String,
    @SerializedName("ttlMs") val ttlMs: Long? = null,
    @SerializedName("isGroup") val isGroup: Boolean = false
)
