/*
 * Stores chat groups in the secure database's groups table, with one row per group id and the
 * member list saved as a single comma-joined string. upsert writes or merges a row. get and all
 * read rows back through the shared toGroup mapper, and remove deletes a row. Each method gets its
 * connection through db.withConnection, and the class keeps no other state.
 */
package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import java.sql.ResultSet

class GroupStore(private val db: DesktopSecureDb) {

    data class Group(
        val groupId: String,
        val name: String,
        val members: List<String>,
        val ownerId: String = "",
        val callPolicy: String = "",
        /** Rôle local ; "" si inconnu. */
        val myRole: String = ""
    )

    // Les champs vides ne remplacent pas une valeur déjà enregistrée
    fun upsert(
        groupId: String, name: String, members: List<String>,
        ownerId: String = "", callPolicy: String = "", myRole: String = ""
    ) {
        db.withConnection { conn ->
            conn.prepareStatement(
                """INSERT INTO groups (group_id, name, members, owner_id, call_policy, my_role) VALUES (?, ?, ?, ?, ?, ?)
               ON CONFLICT(group_id) DO UPDATE SET name = excluded.name, members = excluded.members,
                 owner_id = CASE WHEN excluded.owner_id != '' THEN excluded.owner_id ELSE groups.owner_id END,
                 call_policy = CASE WHEN excluded.call_policy != '' THEN excluded.call_policy ELSE groups.call_policy END,
                 my_role = CASE WHEN excluded.my_role != '' THEN excluded.my_role ELSE groups.my_role END"""
            ).use { ps ->
                ps.setString(1, groupId); ps.setString(2, name); ps.setString(3, members.joinToString(","))
                // On conflict, name and members are always overwritten. Owner, policy and role
                // keep their stored values when passed as "". For example, upsert("g1", "A",
                // listOf("u1", "u2")) stores members "u1,u2" and leaves an existing owner_id as it
                // was.
                ps.setString(4, ownerId); ps.setString(5, callPolicy); ps.setString(6, myRole); ps.executeUpdate()
            }
        }
    }

    fun get(groupId: String): Group? = db.withConnection { conn ->
        conn.prepareStatement("SELECT group_id, name, members, owner_id, call_policy, my_role FROM groups WHERE group_id = ?").use { ps ->
            ps.setString(1, groupId)
            // group_id is the conflict key used by upsert, so at most one row matches, and null is
            // returned when none does.
            ps.executeQuery().use { rs ->
                if (rs.next()) rs.toGroup() else null
            }
        }
    }

    /** Drops a group (left). */
    fun remove(groupId: String) {
        db.withConnection { conn ->
            conn.prepareStatement("DELETE FROM groups WHERE group_id = ?").use { ps ->
                ps.setString(1, groupId); ps.executeUpdate()
            }
        }
    }

    fun all(): List<Group> = db.withConnection { conn ->
        val out = mutableListOf<Group>()
        // The query has no ORDER BY, so the list comes back in whatever order the database
        // returns.
        conn.prepareStatement("SELECT group_id, name, members, owner_id, call_policy, my_role FROM groups").use { ps ->
            ps.executeQuery().use { rs ->
                while (rs.next()) out += rs.toGroup()
            }
        }
        out
    }

    /**
     * Members are split on commas and blank pieces are dropped, so null or "" gives an empty list
     * and "u1,,u2" gives [u1, u2]. The last three columns fall back to "" when they are null or
     * when reading them throws.
     */
    private fun ResultSet.toGroup() = Group(getString("group_id"), getString("name"),
        (getString("members") ?: "").split(",").filter { it.isNotBlank() },
        runCatching { getString("owner_id") ?: "" }.getOrDefault(""),
        runCatching { getString("call_policy") ?: "" }.getOrDefault(""),
        runCatching { getString("my_role") ?: "" }.getOrDefault(""))
}
