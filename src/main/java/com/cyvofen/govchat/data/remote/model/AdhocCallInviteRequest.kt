/*
 * Request body inviting users to an ad hoc call, naming a p2pPartnerId and whether the call uses
 * video.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class AdhocCallInviteRequest(
    @SerializedName("p2pPartnerId") val p2pPartnerId: String,
    @SerializedName("invitedIds")   val invitedIds:   List<String>,
    @SerializedName("isVideo")      val isVideo:      Boolean
)
