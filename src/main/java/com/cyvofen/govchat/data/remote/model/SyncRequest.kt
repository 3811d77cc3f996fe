/*
 * Wraps a single requestType string; no set of allowed values is enforced here.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class SyncRequest(
    @SerializedName("requestType") val requestType : String
)
