/*
 * Integer device IDs read from the deviceIds key; the constructor defaults to an empty list.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class DeviceIdsResponse(
    @SerializedName("deviceIds") val deviceIds: List<Int> = emptyList()
)
