/*
 * Groups the public key material sent when linking a device, each field mapped to an explicit JSON
 * key.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * The signed pre-key and the Kyber pre-key each carry an integer id, a public value and a
 * signature string, while the identity key stands alone.
 */
data class LinkBundleSection(
    @SerializedName("signedPreKeyId")     val signedPreKeyId: Int,
    @SerializedName("signedPreKeyPublic") val signedPreKeyPublic: String,
    @SerializedName("signedPreKeySignature") val signedPreKeySignature: String,
    @SerializedName("identityKey")        val identityKey: String,
    @SerializedName("kyberPreKeyId")      val kyberPreKeyId: Int,
    @SerializedName("kyberPreKeyPublic")  val kyberPreKeyPublic: String,
    @SerializedName("kyberPreKeySignature") val kyberPreKeySignature: String,
)
