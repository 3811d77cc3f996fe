package com.cyvofen.govchat.desktop.net

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.cyvofen.govchat.data.remote.model.PreKey
import com.cyvofen.govchat.data.remote.model.PublicKeysBundle
import com.cyvofen.govchat.data.remote.model.UploadKeysRequest
import com.cyvofen.govchat.data.remote.model.UploadSignedPreKeyRequest
import java.io.IOException

/**
 * E2EE prekey endpoints — thin wrapper over the signed [ApiClient]:
 *
 *  - GET  /v1/keys/{userId}/all      every published device bundle
 *  - GET  /v1/keys/{userId}/{devId}  one bundle
 *  - GET  /v1/keys/count              our one-time prekey stock
 *  - POST /v1/keys                    upload one-time prekeys
 *  - PUT  /v1/keys/signed             publish the signed prekey
 */
class KeysApi(private val api: ApiClient) {

    private val gson = Gson()

    /** Fetch every published device's key bundle for [userId]. */
    fun fetchAll(userId: String): List<PublicKeysBundle> {
        val body = ok("/v1/keys/$userId/all")
        val type = object : TypeToken<List<PublicKeysBundle>>() {}.type
        // The TypeToken keeps the element type so each item becomes a PublicKeysBundle rather than
        // a map.
        return gson.fromJson(body, type)
    }

    /** Fetch one device's key bundle. */
    fun fetchDevice(userId: String, deviceId: Int): PublicKeysBundle =
        gson.fromJson(ok("/v1/keys/$userId/$deviceId"), PublicKeysBundle::class.java)

    /**
     * Our remaining one-time prekey count (GET /v1/keys/count). Returns -1 when the
     * check fails.
     */
    fun count(): Int {
        val resp = api.get("/v1/keys/count")
        // -1 can never be a real stock, so callers can tell a failed check from an empty stock of
        // 0.
        if (resp.code !in 200..299 || resp.body == null) return -1
        return runCatching {
            // A missing or non-numeric "count" field throws inside runCatching and also maps to
            // -1.
            gson.fromJson(resp.body, JsonObject::class.java).get("count").asInt
        }.getOrDefault(-1)
    }

    /** Upload fresh one-time prekeys for [userId] (POST /v1/keys). */
    fun uploadKeys(userId: String, prekeys: List<PreKey>): Boolean {
        val body = gson.toJson(UploadKeysRequest(userId, prekeys))
        val resp = api.post("/v1/keys", body)
        return resp.code in 200..299
    }

    /** Publish the signed prekey (PUT /v1/keys/signed). */
    fun uploadSignedPreKey(request: UploadSignedPreKeyRequest): Boolean {
        val resp = api.put("/v1/keys/signed", gson.toJson(request))
        return resp.code in 200..299
    }

    /**
     * Unlike count and the upload calls, the fetch methods throw on a non-2xx code instead of
     * returning a sentinel, so callers must catch IOException.
     */
    private fun ok(path: String): String {
        val resp = api.get(path)
        if (resp.code !in 200..299) throw IOException("GET $path -> HTTP ${resp.code}")
        // A 2xx with no body yields "", which Gson parses to null, so fetchAll and fetchDevice can
        // return null despite their non-null types.
        return resp.body ?: ""
    }
}
