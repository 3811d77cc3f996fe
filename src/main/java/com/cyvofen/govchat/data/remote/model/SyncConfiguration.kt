/*
 * Gson-mapped payload of settings in which every field is nullable and defaults to null, so one
 * message can carry any subset of them.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class SyncConfiguration(
    @SerializedName("readReceiptsEnabled") val readReceiptsEnabled: Boolean? = null,
    @SerializedName("typingIndicatorsEnabled") val typingIndicatorsEnabled: Boolean? = null,
    @SerializedName("linkPreviewsEnabled") val linkPreviewsEnabled: Boolean? = null,
    @SerializedName("sealedSenderIndicatorsEnabled") val sealedSenderIndicatorsEnabled: Boolean? = null,
    @SerializedName("conversationsTtl") val conversationsTtl: List<ConversationTtlEntry>? = null,
    @SerializedName("globalTtl") val globalTtl: GlobalTtlEntry? = null
)
