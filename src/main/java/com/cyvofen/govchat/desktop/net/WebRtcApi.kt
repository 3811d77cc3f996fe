package com.cyvofen.govchat.desktop.net

import com.google.gson.Gson
import com.cyvofen.govchat.data.remote.model.DeviceIdsResponse
import com.cyvofen.govchat.data.remote.model.IceServersResponse
import dev.onvoid.webrtc.RTCIceServer

/**
 * Wraps the desktop's calls to the `/v1/webrtc/credentials`
 * endpoint + the `/v1/devices/{userId}/ids` endpoint.
 *
 * Credentials are cached in memory for 50 minutes.
 *
 * If the server call fails or returns no servers, a Google STUN
 * fallback (no TURN) is returned instead.
 */
class WebRtcApi(private val api: ApiClient) {
    private val gson = Gson()

    @Volatile private var cache: List<RTCIceServer>? = null
    @Volatile private var cacheAtMs: Long = 0L

    private companion object {
        /**
         * 50 * 60 * 1000 = 3,000,000 ms, that is 50 minutes.
         */
        const val CACHE_MS: Long = 50L * 60 * 1000
    }

    /**
     * GET /v1/devices/{userId}/ids — list of device IDs the user
     * has registered. Empty on any failure.
     */
    fun deviceIds(userId: String): List<Int> {
        return runCatching {
            val resp = api.get("/v1/devices/$userId/ids")
            if (resp.code !in 200..299) return@runCatching emptyList<Int>()
            val body = gson.fromJson(resp.body, DeviceIdsResponse::class.java)
            // A null body (for example an empty response) yields an empty list rather than a null.
            body?.deviceIds ?: emptyList()
        }.getOrDefault(emptyList())
    }

    /**
     * Returns the ICE servers, hitting the server only when the
     * cached copy is older than [CACHE_MS].
     */
    fun iceServers(): List<RTCIceServer> {
        val now = System.currentTimeMillis()
        // The cache is only ever written with a non-empty server list, so a fallback result is
        // never cached and the next call retries the server.
        cache?.let { existing ->
            if (now - cacheAtMs < CACHE_MS) return existing
        }

        val fetched = runCatching {
            val resp = api.get("/v1/webrtc/credentials")
            if (resp.code !in 200..299) return@runCatching null
            val payload = gson.fromJson(resp.body, IceServersResponse::class.java) ?: return@runCatching null
            payload.iceServers.map { dto ->
                RTCIceServer().apply {
                    urls = dto.urls.toMutableList()
                    // Credentials are set only when both are present; a STUN entry carries none,
                    // and a half-filled pair is dropped.
                    if (!dto.username.isNullOrEmpty() && !dto.credential.isNullOrEmpty()) {
                        username = dto.username
                        password = dto.credential
                    }
                }
            }
        }.getOrNull()

        // An empty list counts as failure so a call is never started with no ICE servers at all.
        if (fetched == null || fetched.isEmpty()) {
            return fallback()
        }
        cache = fetched
        // The timestamp is taken before the request, so the 50-minute window starts when the fetch
        // began, not when it finished.
        cacheAtMs = now
        return fetched
    }

    /**
     * Public STUN-only servers, used when the server does not
     * return any ICE servers. Without TURN, calls across
     * restrictive NATs may fail.
     */
    private fun fallback(): List<RTCIceServer> {
        return listOf(
            RTCIceServer().apply { urls = mutableListOf("stun:stun.l.google.com:19302") },
            RTCIceServer().apply { urls = mutableListOf("stun:stun1.l.google.com:19302") },
        )
    }
}
