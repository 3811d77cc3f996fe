package com.cyvofen.govchat.data.remote.model

/**
 * Payload for uploading the signed prekey.
 */
data class UploadSignedPreKeyRequest(
  val signedPreKeyId: Int,
  val signedPreKeyPublic: String,
  val signedPreKeySignature: String,
  val identityKey: String? = null,
  val kyberPreKeyId: Int? = null,
  val kyberPreKeyPublic: String? = null,
  val kyberPreKeySignature: String? = null,
)
