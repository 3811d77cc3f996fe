package com.cyvofen.govchat.desktop.net

import com.google.gson.Gson
import com.cyvofen.govchat.data.remote.model.UpdateDisplayNameRequest
import com.cyvofen.govchat.data.remote.model.UpdateDisplayNameResponse

/**
 * Signed profile / account endpoints — thin wrapper over the signed [ApiClient]:
 *
 *  - PUT    /v1/profile   update this account's display name
 *  - DELETE /v1/account   delete this account server-side
 */
class ProfileApi(private val api: ApiClient) {

    private val gson = Gson()

    /** Outcome of [updateDisplayName]. */
    sealed interface UpdateResult {
        /** Saved; [displayName] is the server-stored value. */
        data class Ok(val displayName: String) : UpdateResult
        /** Rejected by validation (400). */
        data object Invalid : UpdateResult
        /** Display name already taken (409). */
        data object Taken : UpdateResult
        /** Any other non-2xx answer. */
        data object ServerError : UpdateResult
        /** The request threw before a response was handled. */
        data object NetworkError : UpdateResult
    }

    /**
     * Update this account's display name (PUT /v1/profile). Falls back to [name]
     * when the success body can't be parsed.
     */
    fun updateDisplayName(name: String): UpdateResult = runCatching {
        val resp = api.put("/v1/profile", gson.toJson(UpdateDisplayNameRequest(name)))
        when (resp.code) {
            in 200..299 -> {
                // This inner runCatching keeps a parse failure from reaching the outer one.
                val body = runCatching {
                    gson.fromJson(resp.body, UpdateDisplayNameResponse::class.java)
                }.getOrNull()
                // A 2xx with an unparseable or empty body still counts as saved, reporting the
                // name that was sent; a parse failure here cannot turn into NetworkError.
                UpdateResult.Ok(body?.displayName ?: name)
            }
            // Only 400 and 409 get their own results; every other non-2xx code, including 401,
            // becomes ServerError.
            400 -> UpdateResult.Invalid
            409 -> UpdateResult.Taken
            else -> UpdateResult.ServerError
        }
    }.getOrElse { UpdateResult.NetworkError }

    /**
     * Delete this account server-side (DELETE /v1/account). True on a 2xx or a 401;
     * false on any other code or a transport failure.
     */
    fun deleteAccount(): Boolean = runCatching {
        val resp = api.delete("/v1/account")
        // A 401 counts as success, so an account the server no longer recognises is reported as
        // deleted.
        resp.code in 200..299 || resp.code == 401
    }.getOrElse { false }
}
