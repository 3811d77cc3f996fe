/*
 * Gson response model; an absent "appliques" count reads as 0.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class ModerationReponse(
    @SerializedName("appliques")
    val appliques: Int = 0
)
