/*
 * Response body holding a display name under the key displayName.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class UpdateDisplayNameResponse(
    @SerializedName("displayName") val displayName: String
)
