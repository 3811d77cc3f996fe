package com.cyvofen.govchat.desktop.net

import java.io.File

/**
 * Signed clients for the encrypted media endpoints. The bytes go through the
 * signed [ApiClient].
 */
class MediaApi(private val api: ApiClient) {

    /**
     * Upload an encrypted blob as multipart. Returns the server-assigned blobId, or
     * null on failure.
     */
    fun upload(encrypted: File, onProgress: ((Float) -> Unit)? = null): String? {
        val resp = api.postMultipartFile("/v1/media/upload", encrypted, onProgress)
        if (resp.code !in 200..299) return null
        // The body is the blobId as plain text; trimming drops surrounding whitespace or a
        // trailing newline.
        val body = resp.body?.trim()
        // A 2xx with a blank body is treated as failure, so a non-null result is never empty.
        return body?.takeIf { it.isNotEmpty() }
    }

    /** Download an encrypted blob by blobId into [dest]. */
    fun download(fileId: String, dest: File, onProgress: ((Float) -> Unit)? = null): Boolean =
        api.download("/v1/media/download/$fileId", dest, onProgress)
}
