package com.cyvofen.govchat.desktop.net

import com.google.gson.Gson
import com.cyvofen.govchat.data.remote.model.GroupCallInfoDTO

/**
 * Salle d'appel de groupe. Endpoints `/v1/groupcall/{groupId}` ;
 * les réponses hors 2xx et les erreurs se traduisent en `null`.
 */
class GroupCallApi(private val api: ApiClient) {
    private val gson = Gson()

    /** Démarre la salle. */
    fun start(groupId: String, video: Boolean): GroupCallInfoDTO? =
        runCatching { parse(api.post("/v1/groupcall/$groupId?video=$video", "{}")) }.getOrNull()

    fun join(groupId: String): GroupCallInfoDTO? =
        runCatching { parse(api.post("/v1/groupcall/$groupId/join", "{}")) }.getOrNull()

    /** État de la salle ; null si la réponse n'est pas 2xx ou illisible. */
    fun status(groupId: String): GroupCallInfoDTO? {
        // Same contract as parse, but for a GET.
        val r = runCatching { api.get("/v1/groupcall/$groupId") }.getOrNull() ?: return null
        return if (r.code in 200..299) decode(r.body) else null
    }

    /**
     * The outcome is ignored and any exception is swallowed, so leaving never fails from the
     * caller's side.
     */
    fun leave(groupId: String) {
        runCatching { api.post("/v1/groupcall/$groupId/leave", "{}") }
    }

    // ── Modération de médias de groupe ──
    // Réponse « appliques » (participants traités), ou null sur refus / échec.

    /** Coupe tous les participants sauf [epargnes]. */
    fun couperTousSauf(groupId: String, epargnes: List<String>): Int? =
        runCatching { appliques(api.post(
            "/v1/groupcall/$groupId/moderation/couper",
            gson.toJson(mapOf("epargnes" to epargnes)),
        )) }.getOrNull()

    /** Rend la parole à ces membres. */
    fun rendreLaParole(groupId: String, userIds: List<String>): Int? =
        runCatching { appliques(api.post(
            "/v1/groupcall/$groupId/moderation/parole",
            gson.toJson(mapOf("userIds" to userIds)),
        )) }.getOrNull()

    /** Rend la parole à tous les membres de la salle. */
    fun rendreLaParoleATous(groupId: String): Int? =
        runCatching { appliques(api.post("/v1/groupcall/$groupId/moderation/parole-tous", "{}")) }.getOrNull()

    /** Retire la permission de modération de l'initiateur de la salle. */
    fun retirerModerationInitiateur(groupId: String): Boolean = runCatching {
        // Both an exception and a non-2xx code map to false.
        api.post("/v1/groupcall/$groupId/moderation/retirer-initiateur", "{}").code in 200..299
    }.getOrDefault(false)

    /**
     * A 2xx reply with no "appliques" field counts as 0, while a non-2xx reply or an unreadable
     * body gives null. Callers can tell "nothing applied" apart from a refusal.
     */
    private fun appliques(resp: ApiClient.Response): Int? {
        if (resp.code !in 200..299) return null
        return runCatching {
            val map = gson.fromJson(resp.body, Map::class.java)
            // Gson reads untyped JSON numbers as Double, so toInt truncates (3.0 becomes 3). A
            // value that is not a number throws here, and runCatching turns that into null.
            map?.get("appliques")?.let { (it as Number).toInt() } ?: 0
        }.getOrNull()
    }

    private fun parse(resp: ApiClient.Response): GroupCallInfoDTO? {
        return if (resp.code in 200..299) decode(resp.body) else null
    }

    /**
     * A null body and malformed JSON both give null, the same result as a non-2xx reply.
     */
    private fun decode(body: String?): GroupCallInfoDTO? {
        if (body == null) return null
        return runCatching { gson.fromJson(body, GroupCallInfoDTO::class.java) }.getOrNull()
    }
}
