package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.data.DesktopSecureDb

/**
 * Répertoire léger et persistant des utilisateurs connus — table SQLite `directory`.
 *
 * Il conserve le nom sous lequel chaque personne s'identifie elle-même, sa pastille de
 * présence, ainsi que les marqueurs locaux (contact, blocage, alias).
 */
class DirectoryStore(private val db: DesktopSecureDb) {

    data class Entry(
        val userId: String,
        /** Affichage effectif : alias si rempli, sinon nom réseau. */
        val displayName: String?,
        val online: Boolean,
        val isBlocked: Boolean = false,
        val isContact: Boolean = false,
    )

    /** Mémorise le nom d'un utilisateur émis par lui-même ; les noms vides ou au format UUID sont ignorés. */
    fun upsertName(userId: String, displayName: String) {
        /**
         * Blank or UUID-shaped names are dropped here, so they never replace a stored name.
         * upsertNameInternal writes whatever it gets.
         */
        if (displayName.isBlank() || isUuidFormat(displayName)) return
        upsertNameInternal(userId, displayName)
    }

    /** Écrit le nom tel quel, sans filtrage. */
    private fun upsertNameInternal(userId: String, displayName: String) {
        // On conflict only the name changes, so presence and last_seen are left as they are. A new
        // row starts offline.
        db.withConnection { conn ->
            conn.prepareStatement(
                """INSERT INTO directory (user_id, display_name, is_online) VALUES (?, ?, 0)
               ON CONFLICT(user_id) DO UPDATE SET display_name = excluded.display_name"""
            ).use { ps ->
                ps.setString(1, userId); ps.setString(2, displayName); ps.executeUpdate()
            }
        }
    }

    /** Met à jour la pastille ET, si un nom est connu, le nom de l'utilisateur. */
    fun upsertStatus(userId: String, displayName: String?, online: Boolean, lastSeen: Long?) {
        // A null name is bound as '' so that NULLIF turns it back into NULL and COALESCE keeps the
        // stored name on conflict. A first insert stores '' instead. A null lastSeen also
        // overwrites any previous last_seen with NULL.
        db.withConnection { conn ->
            conn.prepareStatement(
                """INSERT INTO directory (user_id, display_name, is_online, last_seen) VALUES (?, ?, ?, ?)
               ON CONFLICT(user_id) DO UPDATE SET
                 display_name = COALESCE(NULLIF(excluded.display_name, ''), directory.display_name),
                 is_online = excluded.is_online,
                 last_seen = excluded.last_seen"""
            ).use { ps ->
                ps.setString(1, userId); ps.setString(2, displayName ?: ""); ps.setInt(3, if (online) 1 else 0)
                if (lastSeen != null) ps.setLong(4, lastSeen) else ps.setNull(4, java.sql.Types.BIGINT)
                ps.executeUpdate()
            }
        }
    }

    fun get(userId: String): Entry? = db.withConnection { conn ->
        conn.prepareStatement("SELECT user_id, COALESCE(NULLIF(local_alias, ''), display_name), is_online, is_blocked, is_contact FROM directory WHERE user_id = ?").use { ps ->
            ps.setString(1, userId)
            // A failure reading is_blocked or is_contact yields false rather than an exception.
            // Only is_online is read strictly.
            ps.executeQuery().use { if (it.next()) Entry(it.getString(1), it.getString(2), it.getInt(3) == 1,
                runCatching { it.getInt(4) == 1 }.getOrDefault(false),
                runCatching { it.getInt(5) == 1 }.getOrDefault(false)) else null }
        }
    }

    /** Blocage strictement local. */
    fun setBlocked(userId: String, blocked: Boolean) {
        // An unknown user gets a row with an empty name and offline status, so blocking works
        // before the user is ever seen. On conflict only is_blocked changes.
        db.withConnection { conn ->
            conn.prepareStatement("""INSERT INTO directory (user_id, display_name, is_online, is_blocked) VALUES (?, '', 0, ?)
               ON CONFLICT(user_id) DO UPDATE SET is_blocked = excluded.is_blocked""").use { ps ->
                ps.setString(1, userId); ps.setInt(2, if (blocked) 1 else 0); ps.executeUpdate()
            }
        }
    }
    /** Retire l'utilisateur de mes contacts (ne supprime pas le compte ni l'historique). */
    fun removeContact(userId: String) {
        // This is an UPDATE only: no row is created for an unknown user, and the name, alias and
        // block flag are kept.
        db.withConnection { conn -> conn.prepareStatement("UPDATE directory SET is_contact = 0 WHERE user_id = ?").use { ps ->
            ps.setString(1, userId); ps.executeUpdate() } }
    }

    fun upsertContact(userId: String, displayName: String?, isContact: Boolean) {
        // A null name keeps the existing one. is_contact is always overwritten, so passing false
        // clears it.
        db.withConnection { conn ->
            conn.prepareStatement("""INSERT INTO directory (user_id, display_name, is_online, is_contact) VALUES (?, ?, 0, ?)
               ON CONFLICT(user_id) DO UPDATE SET
                 display_name = COALESCE(NULLIF(excluded.display_name, ''), directory.display_name),
                 is_contact = excluded.is_contact""").use { ps ->
                ps.setString(1, userId); ps.setString(2, displayName ?: ""); ps.setInt(3, if (isContact) 1 else 0); ps.executeUpdate()
            }
        }
    }

    /** Contacts (marqués is_contact=1) avec nom et blocage, triés par nom. */
    fun contacts(): List<Entry> = db.withConnection { conn ->
        val out = mutableListOf<Entry>()
        // Sorting uses the same alias-or-network-name expression that is shown,
        // case-insensitively. The contact flag is always true here because of the WHERE filter.
        conn.prepareStatement("SELECT user_id, COALESCE(NULLIF(local_alias, ''), display_name), is_online, is_blocked, is_contact FROM directory WHERE is_contact = 1 ORDER BY COALESCE(NULLIF(local_alias, ''), display_name) COLLATE NOCASE").use { ps ->
            ps.executeQuery().use { rs -> while (rs.next()) out.add(Entry(rs.getString(1), rs.getString(2), rs.getInt(3) == 1,
                runCatching { rs.getInt(4) == 1 }.getOrDefault(false), true)) }
        }
        out
    }

    /**
     * user_id must be non-null, or !! throws. Each user_id maps to one entry.
     */
    fun all(): Map<String, Entry> = db.withConnection { conn ->
        val out = mutableMapOf<String, Entry>()
        conn.prepareStatement("SELECT user_id, COALESCE(NULLIF(local_alias, ''), display_name), is_online, is_blocked, is_contact FROM directory").use { ps ->
            ps.executeQuery().use { rs -> while (rs.next()) { val id = rs.getString(1)!!; out[id] = Entry(id, rs.getString(2), rs.getInt(3) == 1,
                runCatching { rs.getInt(4) == 1 }.getOrDefault(false),
                runCatching { rs.getInt(5) == 1 }.getOrDefault(false)) } }
        }
        out
    }

    /** Nom réseau (auto-déclaré par le propriétaire). Null si jamais vu ou vide. */
    fun nomReseau(userId: String): String? = db.withConnection { conn ->
        conn.prepareStatement("SELECT display_name FROM directory WHERE user_id = ?").use { ps ->
            ps.setString(1, userId)
            // An empty stored name, for example from setBlocked, is reported as null.
            ps.executeQuery().use { if (it.next()) it.getString(1)?.takeIf { s -> s.isNotBlank() } else null }
        }
    }

    /** Alias local. Null si pas d'alias. */
    fun aliasLocal(userId: String): String? = db.withConnection { conn ->
        conn.prepareStatement("SELECT local_alias FROM directory WHERE user_id = ?").use { ps ->
            ps.setString(1, userId)
            ps.executeQuery().use { if (it.next()) it.getString(1)?.takeIf { s -> s.isNotBlank() } else null }
        }
    }

    /** Pose ou efface (alias nul ou vide) un alias local. */
    fun poserAliasLocal(userId: String, alias: String?) {
        db.withConnection { conn ->
            val valeur = alias?.trim()?.takeIf { it.isNotEmpty() }
            // This is an UPDATE only, so it has no effect when the user has no row yet. A null or
            // whitespace alias is stored as NULL, and the display falls back to the network name.
            conn.prepareStatement("UPDATE directory SET local_alias = ? WHERE user_id = ?").use { ps ->
                if (valeur == null) ps.setNull(1, java.sql.Types.VARCHAR) else ps.setString(1, valeur)
                ps.setString(2, userId)
                ps.executeUpdate()
            }
        }
    }

    companion object {
        private val UUID_REGEX = Regex(
            "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
        )
        /**
         * The length check runs before the regex. A UUID here is 8-4-4-4-12 hex digits, which is
         * 32 digits plus 4 hyphens, or 36 characters.
         */
        fun isUuidFormat(s: String): Boolean = s.length == 36 && UUID_REGEX.matches(s)
    }

}
