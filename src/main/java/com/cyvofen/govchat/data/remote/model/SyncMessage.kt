/*
 * Models one sync payload as a Gson-mapped data class: a required syncType string sits beside
 * fifteen optional sections, each defaulting to null when built in Kotlin. Nothing in the class
 * ties syncType to which sections are filled, so callers must null-check every section they read.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class SyncMessage(
    @SerializedName("syncType") val syncType           : String,
    @SerializedName("sent")     val sent               : SyncSent?       = null,
    @SerializedName("read")     val read               : SyncRead?       = null,
    @SerializedName("configuration") val configuration : SyncConfiguration? = null,
    @SerializedName("blocked")   val blocked        : SyncBlocked?   = null,
    @SerializedName("verified")  val verified       : SyncVerified?  = null,
    @SerializedName("request")   val request         : SyncRequest?   = null,
    @SerializedName("contacts")  val contacts        : SyncContacts?  = null,
    @SerializedName("groups")    val groups          : SyncGroups?    = null,
    @SerializedName("messageDeleted") val messageDeleted: SyncMessageDeleted? = null,
    @SerializedName("messageRequestResponse") val messageRequestResponse: SyncMessageRequestResponse? = null,
    @SerializedName("fetchLatest") val fetchLatest: SyncFetchLatest? = null,
    @SerializedName("viewOnceOpen") val viewOnceOpen: SyncViewOnceOpen? = null,
    @SerializedName("contactUpdate") val contactUpdate: SyncContactUpdate? = null,
    @SerializedName("callTaken") val callTaken: SyncCallTaken? = null,
    @SerializedName("retry") val retry: SyncRetry? = null
)
