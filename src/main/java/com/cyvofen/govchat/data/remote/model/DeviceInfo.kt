/*
 * Describes one device: its integer deviceId and registrationId, name, platform, and the createdAt
 * and lastSeenAt values as strings.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * deviceName is the only field with a constructor default.
 */
data class DeviceInfo(
    @SerializedName("deviceId") val deviceId: Int,
    @SerializedName("registrationId") val registrationId: Int,
    @SerializedName("deviceName") val deviceName: String = "",
    @SerializedName("platform") val platform: String,
    @SerializedName("createdAt") val createdAt: String,
    @SerializedName("lastSeenAt") val lastSeenAt: String
)
