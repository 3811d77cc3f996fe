package com.cyvofen.govchat.desktop.net

import com.google.gson.Gson
import com.cyvofen.govchat.data.remote.model.AdhocCallAddRequest
import com.cyvofen.govchat.data.remote.model.AdhocCallInfoDTO
import com.cyvofen.govchat.data.remote.model.AdhocCallInviteRequest

/**
 * Client des appels de groupe ad hoc (`/v1/adhoc-call`), créés à partir d'un appel 1:1.
 */
class AdhocCallApi(private val api: ApiClient) {

    private val gson = Gson()

    /** POST /v1/adhoc-call — démarre un appel de groupe à partir d'un 1:1 avec [p2pPartnerId]. */
    fun create(p2pPartnerId: String, invitedIds: List<String>, isVideo: Boolean): AdhocCallInfoDTO? {
        val payload = gson.toJson(AdhocCallInviteRequest(p2pPartnerId, invitedIds, isVideo))
        return parse(api.post("/v1/adhoc-call", payload))
    }

    /** POST /v1/adhoc-call/{id}/join — rejoint un appel de groupe existant. */
    fun join(adhocId: String): AdhocCallInfoDTO? =
        parse(api.post("/v1/adhoc-call/$adhocId/join", "{}"))

    /** POST /v1/adhoc-call/{id}/decline — décline l'appel ; les erreurs sont ignorées. */
    fun decline(adhocId: String) {
        // Failures are swallowed so declining never throws; the caller gets no signal that the
        // server missed it.
        runCatching { api.post("/v1/adhoc-call/$adhocId/decline", "{}") }
    }

    /** POST /v1/adhoc-call/{id}/invite — étend un appel de groupe en cours. */
    fun invite(adhocId: String, invitedIds: List<String>): Boolean =
        runCatching {
            // A thrown exception or a non-2xx code both yield false, e.g. 404 gives false, 204
            // gives true.
            api.post("/v1/adhoc-call/$adhocId/invite", gson.toJson(AdhocCallAddRequest(invitedIds)))
        }.getOrNull()?.code?.let { it in 200..299 } ?: false

    /** POST /v1/adhoc-call/{id}/leave — quitte l'appel sans y mettre fin. */
    fun leave(adhocId: String) {
        // Like decline and end, errors are dropped so leaving proceeds locally even if the request
        // fails.
        runCatching { api.post("/v1/adhoc-call/$adhocId/leave", "{}") }
    }

    /** DELETE /v1/adhoc-call/{id} — met fin à l'appel de groupe. */
    fun end(adhocId: String) {
        runCatching { api.delete("/v1/adhoc-call/$adhocId") }
    }

    /**
     * Returns null for non-2xx, a missing body or JSON that fails to parse, so callers cannot tell
     * these apart.
     */
    private fun parse(resp: ApiClient.Response): AdhocCallInfoDTO? {
        if (resp.code !in 200..299) return null
        val body = resp.body ?: return null
        return runCatching { gson.fromJson(body, AdhocCallInfoDTO::class.java) }.getOrNull()
    }
}
