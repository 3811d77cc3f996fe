/*
 * Forms the JSON body for linking a device: registration id, device name, platform and user agent,
 * plus a nested key bundle and a list of PreKey entries.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class LinkDeviceRequest(
    @SerializedName("registrationId") val registrationId: Int,
    @SerializedName("deviceName")      val deviceName: String,
    @SerializedName("platform")        val platform: String,
    @SerializedName("userAgent")       val userAgent: String,
    @SerializedName("bundle")          val bundle: LinkBundleSection,
    @SerializedName("preKeys")         val preKeys: List<PreKey>
)
