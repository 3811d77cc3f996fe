/*
 * Gson-mapped payload whose only field, type, is a required non-null string.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class SyncFetchLatest(
    @SerializedName("type") val type: String
)
