package com.cyvofen.govchat.desktop.net

import com.google.gson.Gson
import com.cyvofen.govchat.data.remote.model.MultiDeviceMessageRequest

/** Send-messages endpoint — thin wrapper over the signed [ApiClient]. */
class MessagesApi(private val api: ApiClient) {

    private val gson = Gson()

    private companion object {
        /** The media type sent with a multi-recipient body. */
        const val MRM_CONTENT_TYPE = "application/vnd.signal-messenger.mrm"
    }

    /** Send [request] to [recipientId] (PUT /v1/messages/{recipientId}). */
    fun send(recipientId: String, request: MultiDeviceMessageRequest): ApiClient.Response {
        // The raw response is returned with no code check, so callers interpret every status
        // themselves.
        val body = gson.toJson(request)
        return api.put("/v1/messages/$recipientId", body)
    }

    /**
     * PUT an already-encoded multi-recipient body to /v1/messages/multi_recipient
     * with [messageId] and [MRM_CONTENT_TYPE].
     *
     * [ttlMs] is the message lifetime; 0 (the default) sends no ttlMs parameter.
     */
    fun sendMultiRecipient(
        messageId: String,
        mrm: ByteArray,
        ttlMs: Long = 0L,
    ): ApiClient.Response {
        // messageId is appended unencoded, so it must contain no query-reserved characters.
        var path = "/v1/messages/multi_recipient?messageId=$messageId"
        // Negative values are treated like 0 and omitted too.
        if (ttlMs > 0) path += "&ttlMs=$ttlMs"
        return api.putBytes(path, mrm, contentType = MRM_CONTENT_TYPE)
    }
}
