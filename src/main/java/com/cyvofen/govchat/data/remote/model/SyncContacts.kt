/*
 * Gson-mapped payload carrying ContactSnapshot entries, with an empty list as the constructor
 * default.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class SyncContacts(
    @SerializedName("contacts") val contacts: List<ContactSnapshot> = emptyList()
)
