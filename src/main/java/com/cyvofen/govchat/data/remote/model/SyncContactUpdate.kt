/*
 * Gson-mapped payload wrapping exactly one ContactSnapshot under the key contact.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class SyncContactUpdate(
    @SerializedName("contact") val contact: ContactSnapshot
)
