/*
 * One entry of a multi-device send, addressed by device ID and registration ID and carrying its
 * content string as JSON.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class MultiDeviceMessage(
    @SerializedName("destinationDeviceId")
    val destinationDeviceId: Int,
    @SerializedName("destinationRegistrationId")
    val destinationRegistrationId: Int,
    @SerializedName("content")
    val content: String
)
