/*
 * Carries the server's reply to device linking: numeric device id, user id and session token.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class LinkDeviceResponse(
    @SerializedName("deviceId")     val deviceId: Int,
    @SerializedName("userId")       val userId: String,
    @SerializedName("sessionToken") val sessionToken: String
)
