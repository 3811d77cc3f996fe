package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

// DTO for the global default disappearing-messages setting

data class GlobalTtlEntry(
    @SerializedName("enabled")           val enabled: Boolean,
    @SerializedName("defaultDurationMs") val defaultDurationMs: Long,
    @SerializedName("enabledAt")         val enabledAt: Long
)
