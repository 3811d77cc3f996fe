package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * FileAttachment — describes an encrypted file attached to a message.
 *
 * The recipient uses (fileId, key, iv) to fetch and decrypt the file.
 */
data class FileAttachment(
    @SerializedName("fileId")   val fileId:   String,
    @SerializedName("key")      val key:      String,
    @SerializedName("iv")       val iv:       String,
    @SerializedName("filename") val filename: String,
    @SerializedName("mimeType") val mimeType: String,
    @SerializedName("size")     val size:     Long,

    // ── Voice note metadata ──────────────────────────────────────────────────
    // waveform: amplitude samples for the voice note bubble. Null when absent.
    @SerializedName("duration") val duration: Int = 0,
    @SerializedName("waveform") val waveform: List<Int>? = null,

    // ── View-once media ──────────────────────────────────────────────────────
    // When true the recipient may view this media only once.
    @SerializedName("viewOnce") val viewOnce: Boolean = false
)
