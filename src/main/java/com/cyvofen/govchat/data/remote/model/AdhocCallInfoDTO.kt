/*
 * Holds the details of an ad hoc call read from JSON, with each property mapped by Gson's
 * SerializedName to a key of the same name. Only adhocId has no default; token, lkUrl and e2eKey
 * are nullable, and the other fields fall back to empty or false values.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class AdhocCallInfoDTO(
    @SerializedName("adhocId")      val adhocId:      String,
    @SerializedName("roomName")     val roomName:     String = "",
    @SerializedName("isVideo")      val isVideo:      Boolean = false,
    @SerializedName("token")        val token:        String? = null,
    @SerializedName("lkUrl")        val lkUrl:        String? = null,
    @SerializedName("e2eKey")       val e2eKey:       String? = null,
    @SerializedName("participants") val participants: List<String> = emptyList(),
    @SerializedName("initiatorId")  val initiatorId:  String = ""
)
