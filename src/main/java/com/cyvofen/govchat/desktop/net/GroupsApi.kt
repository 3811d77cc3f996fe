package com.cyvofen.govchat.desktop.net

import com.google.gson.Gson
import com.cyvofen.govchat.data.remote.model.GroupInfoDTO

/**
 * Appels REST des routes de groupes.
 */
class GroupsApi(private val api: ApiClient) {
    private val gson = Gson()

    /** `GET /v1/groups` — liste des groupes. */
    fun list(): List<GroupInfoDTO> = runCatching {
        // A non-2xx code, a literal "null" body and an exception all give an empty list. Callers
        // cannot tell a failure from having no groups.
        val resp = api.get("/v1/groups")
        if (resp.code !in 200..299) emptyList()
        else gson.fromJson(resp.body, Array<GroupInfoDTO>::class.java)?.toList() ?: emptyList()
    }.getOrElse { emptyList() }

    /** `POST /v1/groups/create` — null si la création échoue. */
    fun create(
        name: String,
        memberIds: List<String>,
        callPolicy: String? = null,
    ): GroupInfoDTO? = runCatching {
        // description and avatarUrl are always sent empty. The callPolicy key is added only when a
        // policy is given, so the server sees no key rather than a null value.
        val body = gson.toJson(
            mapOf("name" to name, "description" to "", "avatarUrl" to "", "members" to memberIds) +
                (if (callPolicy != null) mapOf("callPolicy" to callPolicy) else emptyMap())
        )
        val resp = api.post("/v1/groups/create", body)
        // Returns null on a non-2xx code. If the body is "null" Gson also returns null, so both
        // cases look like a failed creation.
        if (resp.code !in 200..299) null else gson.fromJson(resp.body, GroupInfoDTO::class.java)
    }.getOrNull()

    /** `DELETE /v1/groups/{id}/members/{uid}` — quitte le groupe. */
    fun leave(groupId: String, userId: String): Boolean = runCatching {
        // This is the same DELETE route as removeMember, with the caller's own id as the target.
        api.delete("/v1/groups/$groupId/members/$userId").code in 200..299
    }.getOrDefault(false)

    /** `POST /v1/groups/{id}/members` — ajoute des membres. */
    fun addMembers(groupId: String, userIds: List<String>): Boolean = runCatching {
        val body = gson.toJson(mapOf("userIds" to userIds))
        api.post("/v1/groups/$groupId/members", body).code in 200..299
    }.getOrDefault(false)

    /** `DELETE /v1/groups/{id}/members/{targetUserId}` — retire un membre. */
    fun removeMember(groupId: String, targetUserId: String): Boolean = runCatching {
        api.delete("/v1/groups/$groupId/members/$targetUserId").code in 200..299
    }.getOrDefault(false)

    /** `GET /v1/groups/{id}/members` — liste des membres et de leurs rôles. */
    fun getGroupMembersWithRoles(groupId: String): List<GroupMemberRole> = runCatching {
        // Gson fills these fields by JSON name. An entry missing userId or role leaves that field
        // null even though the Kotlin type is non-null.
        val resp = api.get("/v1/groups/$groupId/members")
        if (resp.code !in 200..299) emptyList()
        else gson.fromJson(resp.body, Array<GroupMemberRole>::class.java)?.toList() ?: emptyList()
    }.getOrElse { emptyList() }

    /** `PATCH /v1/groups/{id}/call-policy` — met à jour la policy d'appel. */
    fun setCallPolicy(groupId: String, callPolicy: String): Boolean = runCatching {
        val body = gson.toJson(mapOf("callPolicy" to callPolicy))
        api.patch("/v1/groups/$groupId/call-policy", body).code in 200..299
    }.getOrDefault(false)

    /** `PATCH /v1/groups/{id}/members/{uid}/role` — change le rôle d'un membre. */
    fun setMemberRole(groupId: String, userId: String, role: String): Boolean = runCatching {
        // The role string is sent unchecked, and any server rejection shows only as false.
        val body = gson.toJson(mapOf("role" to role))
        api.patch("/v1/groups/$groupId/members/$userId/role", body).code in 200..299
    }.getOrDefault(false)
}
