package com.cyvofen.govchat.desktop.net

import com.google.gson.Gson

/**
 * Thin wrapper around the users-service `GET /v1/users/{userId}`
 * endpoint, used to look up a user's human-readable display name.
 */
class UsersApi(private val api: ApiClient) {
    private val gson = Gson()

    fun displayName(userId: String): String? {
        return runCatching {
            val resp = api.get("/v1/users/$userId")
            // Non-2xx responses and any thrown error (network, parse) both end as null, so callers
            // cannot tell "no name" from "lookup failed".
            if (resp.code !in 200..299) return@runCatching null
            val body = gson.fromJson(resp.body, UserProfile::class.java)
            body.displayName?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    private data class UserProfile(
        val userId: String? = null,
        val displayName: String? = null,
    )
}
