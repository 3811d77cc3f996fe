/*
 * Gson-mapped payload listing GroupSnapshot entries, with an empty list as the constructor
 * default.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class SyncGroups(
    @SerializedName("groups") val groups: List<GroupSnapshot> = emptyList()
)
