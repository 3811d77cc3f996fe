/*
 * Gson-mapped payload naming the remote user of a taken call, with video flag and timestamp
 * defaulting to false and 0.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class SyncCallTaken(
    @SerializedName("remoteUserId") val remoteUserId: String,
    @SerializedName("isVideo") val isVideo: Boolean = false,
    @SerializedName("takenAt") val takenAt: Long = 0
)
