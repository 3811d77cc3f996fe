/*
 * Response that carries a single flag under the JSON key "blocked".
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class BlockStatusResponse(
    @SerializedName("blocked") val blocked: Boolean
)
