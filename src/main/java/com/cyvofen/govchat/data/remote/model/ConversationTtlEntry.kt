/*
 * Holds one conversation's enabled flag and duration in milliseconds, both nullable and defaulting
 * to null, plus a required updatedAt number.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class ConversationTtlEntry(
    @SerializedName("conversationId") val conversationId: String,
    @SerializedName("enabled") val enabled: Boolean? = null,
    @SerializedName("durationMs") val durationMs: Long? = null,
    @SerializedName("updatedAt") val updatedAt: Long
)
