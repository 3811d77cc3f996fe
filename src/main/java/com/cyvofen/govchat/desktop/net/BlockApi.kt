/*
 * Wraps ApiClient calls for blocking, unblocking and checking block status of a user id, and
 * reduces each result to a Boolean.
 */
package com.cyvofen.govchat.desktop.net

import com.google.gson.Gson
import com.google.gson.JsonObject

// Blocage de contact via les endpoints REST /v1/block ; false en cas d'echec.
class BlockApi(private val api: ApiClient) {
    private val gson = Gson()

    fun block(userId: String): Boolean {
        return runCatching { api.post("/v1/block/$userId", "{}").code in 200..299 }.getOrDefault(false)
    }

    fun unblock(userId: String): Boolean {
        return runCatching { api.delete("/v1/block/$userId").code in 200..299 }.getOrDefault(false)
    }

    fun isBlocked(userId: String): Boolean {
        return runCatching {
            val resp = api.get("/v1/block/$userId")
            // A missing "blocked" field gives false; a null body makes fromJson return null, and
            // the exception that follows is caught, so the result is false.
            resp.code in 200..299 && gson.fromJson(resp.body, JsonObject::class.java).get("blocked")?.asBoolean ?: false
        }.getOrDefault(false)
    }
}
