/*
 * Response listing stale device IDs as integers; callers must handle a null list.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class StaleDevicesResponse(
    @SerializedName("staleDevices")
    val staleDevices: List<Int>? = emptyList()
)
