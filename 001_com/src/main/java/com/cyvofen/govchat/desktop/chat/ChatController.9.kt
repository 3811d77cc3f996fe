package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.groupe.NiveauAppelGroupe
import com.cyvofen.govchat.desktop.net.BlockApi
import com.cyvofen.govchat.desktop.net.GroupsApi
import com.cyvofen.govchat.desktop.net.InviteApi
import com.cyvofen.govchat.desktop.net.UsersApi
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.cyvofen.govchat.desktop.provisioning.SessionStore
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChatController(
    private val session: PersistedSession,
    private val db: DesktopSecureDb,
) {
    private val directoryStore = DirectoryStore(db)
    private val groupStore = GroupStore(db)
    private val usersApi = UsersApi { session }
    private val groupsApi = GroupsApi(session)
    private val inviteApi = InviteApi(session)
    private val blockApi = BlockApi(session)
    /**
     * The refresh callback persists the new token before handing it to the socket, so a restart
     * reloads the same token the live connection uses; it refers to ws, which is assigned later,
     * so it must not fire during construction.
     */
    private val apiClient: ApiClient = ApiClient(session).also {
        it.onTokenUpdated = { jeton ->
            // Persiste le nouveau jeton puis le transmet au WebSocket
            SessionStore.updateSessionToken(db, jeton)
            ws.updateSessionToken(jeton)
        }
    }

    private val _myDisplayName = MutableStateFlow(session.displayName)

    private val _contacts = MutableStateFlow(directoryStore.contacts())

    private val groups: StateFlow<List<GroupStore.Group>> = MutableStateFlow(groupStore.list())

    private val ws = ChatWebSocketClient(
        accessToken = session.accessToken,
        onGroupInviteReceived = { groupId, groupName, members, _, fromUserId ->
            groupStore.upsert(
                groupId = groupId,
                name = groupName,
                members = members,
                creatorId = fromUserId,
                niveauAppelBrut = NiveauAppelGroupe.TOUS.valeur,
                roleNom = "",
            )
            directoryStore.upsertName(groupId, groupName)
            refreshDirectory()
            refreshGroups()
        },
        onGroupInferredReceived = { groupId, inferredMembers, ownerId ->
            groupStore.updateMembersIfEmpty(groupId, inferredMembers, ownerId)
            refreshGroups()
        },
        onUserUpdated = { userId, displayName ->
            // Déclenché quand un autre utilisateur modifie son displayName
            // On met à jour le DirectoryStore → le NomBadge se recompose
            directoryStore.upsertName(userId, displayName)
            refreshDirectory()
        },
        onGroupDeliveryAckReceived = { messageId, groupId ->
            // Accusé de remise ignoré.
        },
    )

    // ── Groupes ──────────────────────────────────────────────────

    /** Synchronise les groupes distants puis résout les noms des membres inconnus. */
    private fun syncGroups() {
        thread(name = "group-sync", isDaemon = true) {
            val remoteGroups = groupsApi.list()
            // An empty remote list returns early without touching local groups, so an empty or
            // failed fetch never wipes the local store.
            if (remoteGroups.isEmpty()) return@thread

            // Member ids are collected as a set before the upserts, so a user shared by several
            // groups is looked up at most once below.
            val allMemberIds = remoteGroups.flatMap { it.members ?: emptyList() }.toSet()
            remoteGroups.forEach { g ->
                groupStore.upsert(
                    g.groupId,
                    g.name,
                    g.members ?: emptyList(),
                    g.ownerId,
                    g.callPolicy ?: "",
                    g.myRole ?: "",
                )
                directoryStore.upsertName(g.groupId, g.name)
            }
            refreshDirectory()
            refreshGroups()

            // Names are resolved one request at a time after the groups are already shown, so the
            // group list appears before slow name lookups finish; the second refresh publishes the
            // names found.
            allMemberIds
                .filter { it != session.userId && directoryStore.get(it)?.displayName.isNullOrBlank() }
                .forEach { memberId ->
                    usersApi.displayName(memberId)?.let { name -> directoryStore.upsertName(memberId, name) }
                }
            refreshDirectory()
        }
    }

    /**
     * Change le niveau d'autorisation des appels d'un groupe. Le rappel revient
     * avec le succès et le groupe local est rafraîchi.
     */
    fun definirNiveauAppel(groupId: String, niveau: NiveauAppelGroupe, onResult: (Boolean) -> Unit) {
        thread(name = "niveau-appel-groupe", isDaemon = true) {
            val ok = groupsApi.setCallPolicy(groupId, niveau.valeur)
            if (ok) {
                // Only a group already known locally is rewritten, keeping its members, owner and
                // role and changing just the call level; an unknown group is left for the next
                // sync.
                groupStore.get(groupId)?.let { connu ->
                    groupStore.upsert(
                        groupId = connu.groupId,
                        name = connu.name,
                        members = connu.members,
                        creatorId = connu.ownerId,
                        niveauAppelBrut = niveau.valeur,
                        roleNom = connu.myRole,
                    )
                }
                refreshGroups()
            }
            onResult(ok)
        }
    }

    fun createGroup(name: String, memberIds: List<String>, niveauAppel: NiveauAppelGroupe = NiveauAppelGroupe.TOUS, onResult: (Boolean) -> Unit) {
        thread(name = "create-group", isDaemon = true) {
            // Le niveau d'autorisation des appels est fixé dès la création.
            val created = groupsApi.create(name, memberIds + session.userId, niveauAppel.valeur)
            if (created != null) {
                groupStore.upsert(
                    created.groupId,
                    created.name,
                    created.members ?: emptyList(),
                    created.ownerId,
                    created.callPolicy ?: "",
                    created.myRole ?: "",
                )
                directoryStore.upsertName(created.groupId, created.name)
                refreshDirectory()
                refreshGroups()
            }
            onResult(created != null)
        }
    }

    fun leaveGroup(groupId: String, onResult: (Boolean) -> Unit) {
        thread(name = "leave-group", isDaemon = true) {
            val ok = groupsApi.leave(groupId, session.userId)
            // Leaving refreshes local views without deleting the group from the store here.
            if (ok) { refreshGroups(); refreshConversations(); refreshDirectory() }
            onResult(ok)
        }
    }

    fun addGroupMembers(groupId: String, userIds: List<String>, onResult: (Boolean) -> Unit) {
        thread(name = "add-members", isDaemon = true) {
            val ok = groupsApi.addMembers(groupId, userIds)
            // Success triggers a full group sync in another thread, so onResult may run before the
            // local member list reflects the change.
            if (ok) syncGroups()
            onResult(ok)
        }
    }

    fun removeGroupMember(groupId: String, targetUserId: String, onResult: (Boolean) -> Unit) {
        thread(name = "remove-member", isDaemon = true) {
            val ok = groupsApi.removeMember(groupId, targetUserId)
            if (ok) syncGroups()
            onResult(ok)
        }
    }

    fun fetchGroupMemberRoles(groupId: String, onResult: (Map<String, String>) -> Unit) {
        thread(name = "fetch-member-roles", isDaemon = true) {
            val members = groupsApi.getGroupMembersWithRoles(groupId)
            onResult(members.associate { it.userId to it.role })
        }
    }

    /**
     * Applique les changements de rôles admin : promeut ceux qui n'étaient pas admin,
     * rétrograde ceux qui ont été décochés. L'owner ne peut pas être retiré.
     */
    fun applyAdminChanges(
        groupId: String,
        currentRoles: Map<String, String>,
        ownerId: String,
        selectedAdminIds: Set<String>,
        onDone: (Map<String, String>) -> Unit,
    ) {
        thread(name = "apply-admin-changes", isDaemon = true) {
            val updated = currentRoles.toMutableMap()
            // Iterates currentRoles, not selectedAdminIds, so a selected id absent from the
            // current roles is never promoted.
            currentRoles.forEach { (userId, role) ->
                if (userId == ownerId) return@forEach
                val shouldBeAdmin = userId in selectedAdminIds
                val isAdmin = role == "admin"
                if (shouldBeAdmin && !isAdmin) {
                    // The role map is updated only when the server confirms, so onDone reports the
                    // roles actually in effect; a failed call leaves the old role in place.
                    if (groupsApi.promoteToAdmin(groupId, userId)) updated[userId] = "admin"
                } else if (!shouldBeAdmin && isAdmin) {
                    if (groupsApi.demoteAdmin(groupId, userId)) updated[userId] = "member"
                }
            }
            onDone(updated)
        }
    }

    // ── Invite links ─────────────────────────────────────────────

    fun createInviteLink(maxUses: Int = 1, onResult: (token: String?, maxUses: Int?) -> Unit) {
        thread(name = "create-invite", isDaemon = true) {
            val response = inviteApi.create(maxUses)
            onResult(response?.token, response?.maxUses)
        }
    }

    /**
     * Résout un token d'invitation et ajoute le créateur aux contacts (blocked=true).
     * onResult(succès, pseudonyme du créateur ou null)
     */
    fun resolveInvite(token: String, onResult: (success: Boolean, creatorPseudonym: String?) -> Unit) {
        thread(name = "resolve-invite", isDaemon = true) {
            val info = inviteApi.resolve(token)
            if (info == null) {
                onResult(false, null)
                return@thread
            }
            // A blank pseudonym falls back to the creator id, so the contact always gets a
            // non-blank name.
            val name = info.pseudonym.ifBlank { info.creatorId }
            // The creator is stored blocked, so a resolved invite adds a contact without opening
            // contact until it is unblocked.
            directoryStore.upsertContact(info.creatorId, name, blocked = true)
            refreshDirectory()
            onResult(true, name)
        }
    }

    // ── Blocage ──────────────────────────────────────────────────

    fun blockContact(userId: String, onResult: (Boolean) -> Unit) {
        thread(name = "block-contact", isDaemon = true) {
            val ok = blockApi.block(userId)
            // The local blocked flag changes only after the server accepts, so the directory never
            // shows a state the server rejected.
            if (ok) { directoryStore.setBlocked(userId, true); refreshDirectory() }
            onResult(ok)
        }
    }

    fun unblockContact(userId: String, onResult: (Boolean) -> Unit) {
        thread(name = "unblock-contact", isDaemon = true) {
            val ok = blockApi.unblock(userId)
            if (ok) { directoryStore.setBlocked(userId, false); refreshDirectory() }
            onResult(ok)
        }
    }

    /**
     * Runs on the calling thread and only changes the local directory; no server call is made.
     */
    fun removeContact(userId: String) {
        directoryStore.removeContact(userId)
        refreshDirectory()
        // The contact list is reloaded directly as well, so the change shows even where
        // refreshDirectory does not update _contacts.
        _contacts.value = directoryStore.contacts()
    }

    /** Résout en arrière-plan les noms des membres dont le display name est absent ou au format UUID. */
    fun resolveMembers(memberIds: List<String>) {
        // Filtering runs on the caller's thread, so the thread starts only when at least one id
        // needs a name; a name still in UUID form counts as missing.
        val unknown = memberIds.filter { id ->
            id != session.userId &&
            (directoryStore.get(id)?.displayName.isNullOrBlank() ||
             DirectoryStore.isUuidFormat(directoryStore.get(id)?.displayName))
        }
        if (unknown.isEmpty()) return
        thread(name = "resolve-members", isDaemon = true) {
            unknown.forEach { id ->
                usersApi.displayName(id)?.let { name -> directoryStore.upsertName(id, name) }
            }
            refreshDirectory()
        }
    }

    // ── Noms et alias ────────────────────────────────────────────

    fun nomReseauDe(userId: String): String? = runCatching { directoryStore.nomReseau(userId) }.getOrNull()

    fun aliasLocalDe(userId: String): String? = runCatching { directoryStore.aliasLocal(userId) }.getOrNull()

    fun poserAliasLocal(userId: String, alias: String?) {
        // Failures are swallowed; if the alias write throws, the directory is not refreshed.
        runCatching {
            directoryStore.poserAliasLocal(userId, alias)
            refreshDirectory()
        }
    }

}
