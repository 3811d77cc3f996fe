/*
 * Gson request body that carries a list of strings under "epargnes".
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class ModerationCouperRequest(
    @SerializedName("epargnes")
    val epargnes: List<String>
)
