/*
 * Gson request body that sends several per-device messages under one timestamp and one message ID.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * By default Gson skips null fields, so a ttlMs left null is left out of the JSON entirely.
 */
data class MultiDeviceMessageRequest(
    @SerializedName("messages")
    val messages: List<MultiDeviceMessage>,
    @SerializedName("timestamp")
    val timestamp: Long,
    @SerializedName("messageId")
    val messageId: String,
    @SerializedName("sealed")
    val sealed: Boolean = false,
    @SerializedName("ttlMs")
    val ttlMs: Long? = null,
    @SerializedName("system")
    val system: Boolean = false
)
