package com.cyvofen.govchat.desktop.data

import java.sql.Connection
import java.sql.DriverManager
import java.util.Properties

/**
 * Stockage local sur le poste (JVM pure) : base SQLite ouverte via JDBC avec une phrase de passe
 * (propriété `password` du driver). Contient les réglages ([kvPut]/[kvGet]), les messages, le
 * carnet, les MRM en attente et les tables annexes créées dans [open].
 */
class DesktopSecureDb private constructor(private val connection: Connection) {
    /**
     * The block runs while holding this object's lock, like every other method here. The
     * connection should not be kept or used after the block returns, because later calls would
     * then run outside the lock.
     */
    @Synchronized
    fun <T> withConnection(block: (Connection) -> T): T = block(connection)

    @Synchronized
    fun kvPut(key: String, value: String) {
        // This is an upsert keyed on the kv primary key. Writing the same key twice leaves one row
        // holding the last value.
        connection.prepareStatement(
            "INSERT INTO kv (key, value) VALUES (?, ?) ON CONFLICT(key) DO UPDATE SET value = excluded.value",
        ).use {
            it.setString(1, key)
            it.setString(2, value)
            it.executeUpdate()
        }
    }

    @Synchronized
    fun kvGet(key: String): String? {
        connection.prepareStatement("SELECT value FROM kv WHERE key = ?").use {
            it.setString(1, key)
            // The key is the primary key, so there is at most one row. A missing key returns null,
            // not an empty string.
            it.executeQuery().use { rs -> return if (rs.next()) rs.getString("value") else null }
        }
    }

    @Synchronized
    fun kvRemove(key: String) {
        // Removing a missing key is a no-op.
        connection.prepareStatement("DELETE FROM kv WHERE key = ?").use {
            it.setString(1, key)
            it.executeUpdate()
        }
    }

    /** Entrées [kv] dont la clé commence par [prefix] (map clé→valeur). Filtrage fait en base (GLOB)
     *  plutôt qu'en parcourant tout le `kv`. */
    @Synchronized
    fun kvEntries(prefix: String): Map<String, String> {
        // LinkedHashMap keeps the order in which the rows came back from the query.
        val out = LinkedHashMap<String, String>()
        connection.prepareStatement("SELECT key, value FROM kv WHERE key GLOB ?").use {
            // The prefix is used as a GLOB pattern, so any `*`, `?` or `[` inside it act as
            // wildcards and matching is case-sensitive. An empty prefix gives "*" and returns
            // every kv entry.
            it.setString(1, "$prefix*")
            it.executeQuery().use { rs -> while (rs.next()) out[rs.getString("key")] = rs.getString("value") }
        }
        return out
    }

    /**
     * Stocke une MRM en attente. Idempotent sur [messageId] via `INSERT OR IGNORE`.
     */
    @Synchronized
    fun stashMrm(groupId: String, senderId: String, messageId: String, payload: String, timestamp: Long) {
        // A second stash with an existing message_id is silently dropped, so the first payload and
        // timestamp are kept and a retry never overwrites them.
        connection.prepareStatement(
            "INSERT OR IGNORE INTO pending_mrm (message_id, group_id, sender_id, payload, timestamp) VALUES (?, ?, ?, ?, ?)",
        ).use {
            it.setString(1, messageId)
            it.setString(2, groupId)
            it.setString(3, senderId)
            it.setString(4, payload)
            it.setLong(5, timestamp)
            it.executeUpdate()
        }
    }

    /** Une MRM stockée en attente. */
    data class StashedMrm(
        val id: Long,
        val groupId: String,
        val senderId: String,
        val messageId: String,
        val payload: String,
        val timestamp: Long,
    )

    /**
     * MRM stockées pour [groupId], par timestamp croissant. Vide si rien.
     */
    @Synchronized
    fun stashedMrmForGroup(groupId: String): List<StashedMrm> {
        val out = ArrayList<StashedMrm>()
        connection.prepareStatement(
            "SELECT id, group_id, sender_id, message_id, payload, timestamp FROM pending_mrm " +
                "WHERE group_id = ? ORDER BY timestamp ASC",
        ).use {
            it.setString(1, groupId)
            it.executeQuery().use { rs ->
                while (rs.next()) {
                    // id is the AUTOINCREMENT key, and it is the value deleteStashedMrm expects.
                    // Rows with equal timestamps have no guaranteed relative order.
                    out.add(
                        StashedMrm(
                            id = rs.getLong("id"),
                            groupId = rs.getString("group_id"),
                            senderId = rs.getString("sender_id"),
                            messageId = rs.getString("message_id"),
                            payload = rs.getString("payload"),
                            timestamp = rs.getLong("timestamp"),
                        ),
                    )
                }
            }
        }
        return out
    }

    /** Supprime UNE MRM stockée (par [id]). */
    @Synchronized
    fun deleteStashedMrm(id: Long) {
        // This deletes by row id, not by message_id. An unknown id deletes nothing and raises no
        // error.
        connection.prepareStatement("DELETE FROM pending_mrm WHERE id = ?").use {
            it.setLong(1, id)
            it.executeUpdate()
        }
    }

    /** Supprime les MRM stockées plus anciennes que [beforeTimestamp]. Renvoie le nombre supprimé. */
    @Synchronized
    fun cleanupStashedMrm(beforeTimestamp: Long): Int {
        // The comparison is strict: a row whose timestamp equals beforeTimestamp is kept, for
        // example cutoff 1000 removes 999 but not 1000.
        connection.prepareStatement("DELETE FROM pending_mrm WHERE timestamp < ?").use {
            it.setLong(1, beforeTimestamp)
            // This returns the number of deleted rows, which is 0 when nothing is older than the
            // cutoff.
            return it.executeUpdate()
        }
    }

    fun close() {
        // Any error on close is swallowed. This method is not @Synchronized, so it can run while
        // another call is using the connection.
        runCatching { connection.close() }
    }

    companion object {
        /**
         * Ouvre (et crée au besoin) la base à [dbPath] avec [passphrase]. Tables : [kv] (réglages),
         * [messages], [directory] (carnet), [pending_mrm] (MRM en attente), [remote_deletions],
         * [groups], [conv_ttl] et [envois_1a1].
         */
        fun open(dbPath: String, passphrase: String): DesktopSecureDb {
            // This loads the SQLite JDBC driver class so DriverManager can resolve the
            // jdbc:sqlite: URL.
            Class.forName("org.sqlite.JDBC")
            // The passphrase is passed only as the driver's `password` property and is not stored
            // in this object.
            val props = Properties().apply { setProperty("password", passphrase) }
            // dbPath is appended to the URL as is, and the file is created if it does not exist.
            val conn = DriverManager.getConnection("jdbc:sqlite:$dbPath", props)
            // A setup statement that fails (a wrong passphrase, a corrupt file) closes the connection.
            runCatching { conn.createStatement().use { st ->
                st.executeUpdate("CREATE TABLE IF NOT EXISTS kv (key TEXT PRIMARY KEY NOT NULL, value TEXT NOT NULL)")
                st.executeUpdate(
                    """CREATE TABLE IF NOT EXISTS messages (
                         message_id  TEXT PRIMARY KEY NOT NULL,
                         peer_id     TEXT NOT NULL,
                         sender_id   TEXT NOT NULL,
                         content     TEXT NOT NULL,
                         outgoing    INTEGER NOT NULL,
                         timestamp   INTEGER NOT NULL,
                         status      INTEGER NOT NULL DEFAULT 1,
                         expires_at  INTEGER,
                         reply_to_id      TEXT,
                         reply_to_content TEXT,
                         reply_to_sender  TEXT,
                         group_id    TEXT
                       )""".trimIndent(),
                )
                // Migrations idempotentes : si la colonne existe déjà (ou si la table manque
                // encore), l'ALTER échoue et on l'ignore.
                runCatching { st.executeUpdate("ALTER TABLE messages ADD COLUMN reply_to_content TEXT") }
                runCatching { st.executeUpdate("ALTER TABLE messages ADD COLUMN reply_to_sender TEXT") }
                runCatching { st.executeUpdate("ALTER TABLE messages ADD COLUMN deleted_for_everyone INTEGER NOT NULL DEFAULT 0") }
                runCatching { st.executeUpdate("ALTER TABLE messages ADD COLUMN view_once INTEGER NOT NULL DEFAULT 0") }
                runCatching { st.executeUpdate("ALTER TABLE messages ADD COLUMN view_once_opened INTEGER NOT NULL DEFAULT 0") }
                runCatching { st.executeUpdate("ALTER TABLE messages ADD COLUMN transfer_locked INTEGER NOT NULL DEFAULT 0") }
                // On a first run the groups and directory tables do not exist yet, so these four
                // ALTERs fail and are ignored. The same ALTERs repeated after each CREATE TABLE
                // are the ones that add the columns then, so moving or removing either copy
                // changes which databases get them.
                runCatching { st.executeUpdate("ALTER TABLE groups ADD COLUMN owner_id TEXT NOT NULL DEFAULT ''") }
                runCatching { st.executeUpdate("ALTER TABLE groups ADD COLUMN call_policy TEXT NOT NULL DEFAULT ''") }
                runCatching { st.executeUpdate("ALTER TABLE groups ADD COLUMN my_role TEXT NOT NULL DEFAULT ''") }
                runCatching { st.executeUpdate("ALTER TABLE directory ADD COLUMN is_blocked INTEGER NOT NULL DEFAULT 0") }
                // This index serves reads of messages by peer ordered by time.
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_messages_peer ON messages(peer_id, timestamp)")
                // Carnet (répertoire) : présence et statut de contact. Colonnes ajoutées
                // idempotemment comme les autres migrations.
                st.executeUpdate(
                    """CREATE TABLE IF NOT EXISTS directory (
                         user_id      TEXT PRIMARY KEY NOT NULL,
                         display_name TEXT,
                         is_online    INTEGER NOT NULL DEFAULT 0,
                         last_seen    INTEGER,
                         is_contact   INTEGER NOT NULL DEFAULT 0
                       )""".trimIndent(),
                )
                // On an older directory table, the ALTERs below add the columns missing from it.
                // On a fresh table they fail on the duplicate column and are ignored.
                runCatching { st.executeUpdate("ALTER TABLE directory ADD COLUMN is_contact INTEGER NOT NULL DEFAULT 0") }
                runCatching { st.executeUpdate("ALTER TABLE directory ADD COLUMN local_alias TEXT") }
                runCatching { st.executeUpdate("ALTER TABLE directory ADD COLUMN is_blocked INTEGER NOT NULL DEFAULT 0") }
                // MRM en attente. UNIQUE(message_id) → INSERT OR IGNORE idempotent.
                st.executeUpdate(
                    """CREATE TABLE IF NOT EXISTS pending_mrm (
                         id         INTEGER PRIMARY KEY AUTOINCREMENT,
                         message_id TEXT NOT NULL UNIQUE,
                         group_id   TEXT NOT NULL,
                         sender_id  TEXT NOT NULL,
                         payload    TEXT NOT NULL,
                         timestamp  INTEGER NOT NULL
                       )""".trimIndent(),
                )
                // This index matches stashedMrmForGroup, which filters on group_id and sorts on
                // timestamp.
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_pending_mrm_group ON pending_mrm(group_id, timestamp)")
                // Suppressions reçues à distance, une ligne par message_id.
                st.executeUpdate(
                    """CREATE TABLE IF NOT EXISTS remote_deletions (
                         message_id  TEXT PRIMARY KEY NOT NULL,
                         received_at INTEGER NOT NULL
                       )""".trimIndent(),
                )
                // Groupes : nom et liste des membres.
                st.executeUpdate(
                    """CREATE TABLE IF NOT EXISTS groups (
                         group_id TEXT PRIMARY KEY NOT NULL,
                         name     TEXT NOT NULL,
                         members  TEXT NOT NULL DEFAULT ''
                       )""".trimIndent(),
                )
                // This runs after the CREATE above, so a fresh groups table gets these columns
                // here. The earlier copy only succeeds on databases where groups already existed.
                runCatching { st.executeUpdate("ALTER TABLE groups ADD COLUMN owner_id TEXT NOT NULL DEFAULT ''") }
                runCatching { st.executeUpdate("ALTER TABLE groups ADD COLUMN call_policy TEXT NOT NULL DEFAULT ''") }
                runCatching { st.executeUpdate("ALTER TABLE groups ADD COLUMN my_role TEXT NOT NULL DEFAULT ''") }
                // TTL de conversation : durée de vie par pair.
                st.executeUpdate(
                    """CREATE TABLE IF NOT EXISTS conv_ttl (
                         peer_id TEXT PRIMARY KEY NOT NULL,
                         ttl_ms  INTEGER NOT NULL
                       )""".trimIndent(),
                )
                // Envois 1-à-1 en attente par (message, pair, appareil).
                st.executeUpdate(
                    """CREATE TABLE IF NOT EXISTS envois_1a1 (
                         message_id  TEXT NOT NULL,
                         peer_id     TEXT NOT NULL,
                         device_id   INTEGER NOT NULL,
                         contenu     BLOB,
                         system      INTEGER NOT NULL DEFAULT 0,
                         ratchet_key BLOB,
                         created_at  INTEGER NOT NULL,
                         PRIMARY KEY (message_id, peer_id, device_id)
                       )""".trimIndent(),
                )
                // This index on created_at supports age-based scans of pending sends.
                st.executeUpdate("CREATE INDEX IF NOT EXISTS idx_envois_1a1_age ON envois_1a1(created_at)")
            } }.onFailure { conn.close() }.getOrThrow()
            return DesktopSecureDb(conn)
        }
    }
}
