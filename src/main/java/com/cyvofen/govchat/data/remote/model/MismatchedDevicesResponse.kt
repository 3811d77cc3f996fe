/*
 * Lists the device ids reported as missing or extra, each as an integer.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Both lists are nullable, so callers must handle null as well as empty.
 */
data class MismatchedDevicesResponse(
    @SerializedName("missingDevices") val missingDevices: List<Int>? = emptyList(),
    @SerializedName("extraDevices")   val extraDevices:   List<Int>? = emptyList()
)
