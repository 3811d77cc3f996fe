package com.cyvofen.govchat.desktop.net

import com.google.gson.Gson
import com.cyvofen.govchat.data.remote.model.InviteInfo
import com.cyvofen.govchat.data.remote.model.InviteResponse

/**
 * Invitation endpoints — thin wrapper over the signed [ApiClient]:
 *
 *  - POST   /v1/invite          create an invitation
 *  - GET    /v1/invite/{token}  resolve
 *  - DELETE /v1/invite/{token}  revoke
 */
class InviteApi(private val api: ApiClient) {

    private val gson = Gson()

    /** Create an invitation ([maxUses] clamped to 1..100). Null on failure. */
    fun create(maxUses: Int = 1): InviteResponse? = runCatching {
        // A requested 0 is sent as 1 and 500 as 100.
        val body = gson.toJson(mapOf("maxUses" to maxUses.coerceIn(1, 100)))
        val resp = api.post("/v1/invite", body)
        // The return exits create itself with null, skipping runCatching, so a non-2xx answer and
        // a thrown exception give the same null.
        if (resp.code !in 200..299) return null
        gson.fromJson(resp.body, InviteResponse::class.java)
    }.getOrNull()

    /** Resolve a scanned token to its display info. Null on failure. */
    fun resolve(token: String): InviteInfo? = runCatching {
        // The token is put into the path unencoded, so it must already be path-safe.
        val resp = api.get("/v1/invite/$token")
        if (resp.code !in 200..299) return null
        gson.fromJson(resp.body, InviteInfo::class.java)
    }.getOrNull()

    /** Revoke an invitation. True when the server answered 2xx. */
    fun revoke(token: String): Boolean = runCatching {
        val resp = api.delete("/v1/invite/$token")
        // Any thrown exception, not only a non-2xx code, makes the result false.
        resp.code in 200..299
    }.getOrElse { false }
}
