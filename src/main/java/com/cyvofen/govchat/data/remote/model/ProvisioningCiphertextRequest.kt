/*
 * Gson request body that wraps a single ciphertext string.
 */
package com.cyvofen.govchat.data.remote.model

import com.google.gson.annotations.SerializedName

data class ProvisioningCiphertextRequest(
    @SerializedName("ciphertext") val ciphertext: String
)
