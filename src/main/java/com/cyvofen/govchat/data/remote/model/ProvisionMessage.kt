/*
 * Payload for provisioning a device: the user ID, both halves of the identity key pair, a linking
 * token and details of the device.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * The version default of 1 applies only in Kotlin code, since Gson builds this class without its
 * constructor, so JSON that lacks "version" yields 0.
 */
data class ProvisionMessage(
    @SerializedName("version") val version: Int = 1,
    @SerializedName("userId") val userId: String,
    @SerializedName("identityKeyPublic") val identityKeyPublic: String,
    @SerializedName("identityKeyPrivate") val identityKeyPrivate: String,
    @SerializedName("linkingToken") val linkingToken: String,
    @SerializedName("userAgent") val userAgent: String,
    @SerializedName("deviceNameSuggested") val deviceNameSuggested: String,
    @SerializedName("provisioningTimestamp") val provisioningTimestamp: Long
)
