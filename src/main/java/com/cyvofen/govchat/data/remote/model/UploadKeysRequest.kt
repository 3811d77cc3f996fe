/*
 * Request body pairing a user ID with a list of new pre-keys.
 */
package com.cyvofen.govchat.data.remote.model

data class UploadKeysRequest(
    val userId: String,
    val newPreKeys: List<PreKey>
)
