/*
 * Stores chat messages per peer in a `messages` table, with each public method running its SQL
 * inside its own `db.withConnection` block. Deletions for everyone that arrive before their
 * message are parked in `remote_deletions`, and `insert` consumes them, so the deletion and the
 * message can be stored in either order. Read queries hide rows past `expires_at` using a
 * caller-supplied `now`, while `purgeExpired` removes those rows for good. `updateStatus` only
 * moves a status upward; `forceStatus` and `updateContentAndStatus` overwrite it unconditionally.
 * Every full-row query maps its results through `readRow`.
 */
package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.i18n.S
import java.sql.Types

/**
 * Chat message persistence backed by [DesktopSecureDb].
 */
class MessageStore(private val db: DesktopSecureDb) {

    /**
     * One `messages` row. The booleans are stored as 0/1 integers. `insert` never writes
     * `deletedForEveryone` or `viewOnceOpened`; only later UPDATEs set them, so their values on an
     * object passed to `insert` are ignored.
     */
    data class StoredMessage(
        val messageId: String,
        val peerId: String,
        val senderId: String,
        val content: String,
        val outgoing: Boolean,
        val timestamp: Long,
        val status: Int,
        val expiresAt: Long?, // absolute epoch millis; null = no expiry
        val replyToId: String? = null,
        val replyToContent: String? = null,
        val replyToSender: String? = null,
        val deletedForEveryone: Boolean = false,
        val viewOnce: Boolean = false,
        val viewOnceOpened: Boolean = false,
        val transferLocked: Boolean = false
    )

    /**
     * Built only by `conversations()`. `unread` counts a peer's incoming, unexpired messages whose
     * status is still below STATUS_READ.
     */
    data class ConversationSummary(
        val peerId: String,
        val lastMessage: String,
        val lastTimestamp: Long,
        val lastOutgoing: Boolean,
        val unread: Int
    )

    /**
     * The numeric order of these values matters, because `updateStatus`, `markRead`,
     * `unreadIncomingIds` and `conversations` all compare with `status < ?`. STATUS_FAILED (4)
     * sorts above STATUS_READ (3), so `updateStatus` can never move a failed message to another
     * state.
     */
    companion object {
        const val STATUS_SENDING = 0
        const val STATUS_SENT = 1
        const val STATUS_DELIVERED = 2
        const val STATUS_READ = 3
        const val STATUS_FAILED = 4
    }

    /**
     * Because of ON CONFLICT DO NOTHING, a duplicate `message_id` keeps the first stored row and
     * ignores the new values. The pending-deletion check below still runs in that case.
     */
    fun insert(message: StoredMessage) = db.withConnection { conn ->
        conn.prepareStatement(
            """INSERT INTO messages
               (message_id, peer_id, sender_id, content, outgoing, timestamp, status, expires_at,
                reply_to_id, reply_to_content, reply_to_sender, view_once, transfer_locked)
               VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
               ON CONFLICT(message_id) DO NOTHING"""
        ).use { ps ->
            ps.setString(1, message.messageId)
            ps.setString(2, message.peerId)
            ps.setString(3, message.senderId)
            ps.setString(4, message.content)
            // Booleans are written as 1/0 because `readRow` and the queries test for `= 1` and `=
            // 0`.
            ps.setInt(5, if (message.outgoing) 1 else 0)
            ps.setLong(6, message.timestamp)
            ps.setInt(7, message.status)
            // `setLong` cannot take null, so a missing expiry is written as SQL NULL. `readRow`
            // then maps it back to null through `wasNull`.
            if (message.expiresAt != null) ps.setLong(8, message.expiresAt) else ps.setNull(8, Types.BIGINT)
            ps.setString(9, message.replyToId)
            ps.setString(10, message.replyToContent)
            ps.setString(11, message.replyToSender)
            ps.setInt(12, if (message.viewOnce) 1 else 0)
            ps.setInt(13, if (message.transferLocked) 1 else 0)
            ps.executeUpdate()
        }
        // This runs after the INSERT, so the row already exists when it is blanked. Example:
        // `markDeletedForEveryone("m1")` finds no row and stores a tombstone; a later `insert` of
        // m1 deletes that tombstone and sets its content to '' with `deleted_for_everyone = 1`.
        if (consommerSuppressionEnAttente(conn, message.messageId)) {
            conn.prepareStatement(
                "UPDATE messages SET deleted_for_everyone = 1, content = '' WHERE message_id = ?"
            ).use { ps ->
                ps.setString(1, message.messageId)
                ps.executeUpdate()
            }
        }
    }

    /**
     * Returns true when a row matched and false for an unknown id. The status is left unchanged.
     */
    fun updateContent(messageId: String, content: String): Boolean = db.withConnection { conn ->
        conn.prepareStatement(
            "UPDATE messages SET content = ? WHERE message_id = ?"
        ).use { ps ->
            ps.setString(1, content)
            ps.setString(2, messageId)
            ps.executeUpdate() > 0
        }
    }

    /**
     * Blanks the content but keeps the row, so lists can still show a placeholder; `conversations`
     * shows the localized deleted marker for such rows. Both paths return true.
     */
    fun markDeletedForEveryone(messageId: String): Boolean = db.withConnection { conn ->
        val lignes = conn.prepareStatement(
            "UPDATE messages SET deleted_for_everyone = 1, content = '' WHERE message_id = ?"
        ).use { ps ->
            ps.setString(1, messageId)
            ps.executeUpdate()
        }
        // A tombstone is recorded only when no row matched, meaning the message has not been
        // stored yet.
        if (lignes > 0) return@withConnection true
        // Tombstone : la suppression a pu arriver avant le message.
        // On la mémorise pour supprimer le message à son arrivée ; l'INSERT ... ON CONFLICT
        // garantit l'idempotence.
        conn.prepareStatement(
            "INSERT INTO remote_deletions (message_id, received_at) VALUES (?, ?) ON CONFLICT(message_id) DO NOTHING"
        ).use { ps ->
            ps.setString(1, messageId)
            ps.setLong(2, System.currentTimeMillis())
            ps.executeUpdate()
        }
        true
    }

    /** Consomme (et supprime) la suppression en attente pour ce message, si elle existe. */
    private fun consommerSuppressionEnAttente(conn: java.sql.Connection, messageId: String): Boolean =
        conn.prepareStatement("DELETE FROM remote_deletions WHERE message_id = ?").use { ps ->
            ps.setString(1, messageId)
            ps.executeUpdate() > 0
        }

    /** Retire le message de cet appareil uniquement. */
    fun deleteForMe(messageId: String): Boolean = db.withConnection { conn ->
        conn.prepareStatement("DELETE FROM messages WHERE message_id = ?").use { ps ->
            ps.setString(1, messageId)
            ps.executeUpdate() > 0
        }
    }

    /**
     * Only sets the flag; the content stays stored. An unknown id matches nothing and does
     * nothing.
     */
    fun markViewOnceOpened(messageId: String): Unit = db.withConnection { conn ->
        conn.prepareStatement("UPDATE messages SET view_once_opened = 1 WHERE message_id = ?").use { ps ->
            ps.setString(1, messageId)
            ps.executeUpdate()
        }
    }

    /** Marks every incoming message of a peer as read. */
    fun markRead(peerId: String): Unit = db.withConnection { conn ->
        conn.prepareStatement(
            "UPDATE messages SET status = ? WHERE peer_id = ? AND outgoing = 0 AND status < ?"
        ).use { ps ->
            ps.setInt(1, STATUS_READ)
            ps.setString(2, peerId)
            ps.setInt(3, STATUS_READ)
            ps.executeUpdate()
        }
    }

    /** Incoming messages from [peerId] still below "read". */
    fun unreadIncomingIds(peerId: String): List<String> = db.withConnection { conn ->
        val out = ArrayList<String>()
        conn.prepareStatement(
            "SELECT message_id FROM messages WHERE peer_id = ? AND outgoing = 0 AND status < ?"
        ).use { ps ->
            ps.setString(1, peerId)
            ps.setInt(2, STATUS_READ)
            ps.executeQuery().use { rs -> while (rs.next()) out.add(rs.getString(1)) }
        }
        out
    }

    /** Suppression totale de toutes les conversations de cet appareil. Irréversible. */
    fun clearAll() {
        db.withConnection { conn ->
            conn.prepareStatement("DELETE FROM messages").use { it.executeUpdate() }
            // Libère les pages au niveau SQLite.
            conn.createStatement().use { it.executeUpdate("VACUUM") }
        }
    }

    /**
     * Returns the number of rows changed. With a stored status of DELIVERED (2), asking for SENT
     * (1) fails `2 < 1` and returns 0, while asking for READ (3) returns 1. An unknown id also
     * returns 0.
     */
    fun updateStatus(messageId: String, status: Int): Int = db.withConnection { conn ->
        conn.prepareStatement(
            "UPDATE messages SET status = ? WHERE message_id = ? AND status < ?"
        ).use { ps ->
            ps.setInt(1, status)
            ps.setString(2, messageId)
            ps.setInt(3, status)
            ps.executeUpdate()
        }
    }

    /** Unconditional status update. */
    fun forceStatus(messageId: String, status: Int): Unit = db.withConnection { conn ->
        conn.prepareStatement("UPDATE messages SET status = ? WHERE message_id = ?").use { ps ->
            ps.setInt(1, status)
            ps.setString(2, messageId)
            ps.executeUpdate()
        }
    }

    /** Deletes messages whose disappearing-message deadline has passed (all conversations). */
    fun purgeExpired(now: Long = System.currentTimeMillis()): Unit = db.withConnection { conn ->
        conn.prepareStatement(
            "DELETE FROM messages WHERE expires_at IS NOT NULL AND expires_at <= ?"
        ).use { ps ->
            ps.setLong(1, now)
            ps.executeUpdate()
        }
    }

    /**
     * Returns the whole history, oldest first. Expired rows are hidden even before `purgeExpired`
     * runs. Rows deleted for everyone are included with empty content, unlike in `contentsFor`.
     */
    fun messagesFor(peerId: String, now: Long = System.currentTimeMillis()): List<StoredMessage> =
        db.withConnection { conn ->
            val out = ArrayList<StoredMessage>()
            conn.prepareStatement(
                """SELECT message_id, peer_id, sender_id, content, outgoing, timestamp, status, expires_at,
                      reply_to_id, reply_to_content, reply_to_sender,
                      deleted_for_everyone, view_once, view_once_opened, transfer_locked
               FROM messages WHERE peer_id = ? AND (expires_at IS NULL OR expires_at > ?)
               ORDER BY timestamp ASC"""
            ).use { ps ->
                ps.setString(1, peerId)
                ps.setLong(2, now)
                ps.executeQuery().use { rs -> while (rs.next()) out.add(readRow(rs)) }
            }
            out
        }

    /** Les [limit] derniers messages d'un pair (ordre chronologique d'affichage). */
    fun recentMessages(peerId: String, limit: Int, now: Long = System.currentTimeMillis()): List<StoredMessage> =
        db.withConnection { conn ->
            val out = ArrayList<StoredMessage>()
            conn.prepareStatement(
                """SELECT message_id, peer_id, sender_id, content, outgoing, timestamp, status, expires_at,
                      reply_to_id, reply_to_content, reply_to_sender,
                      deleted_for_everyone, view_once, view_once_opened, transfer_locked
               FROM messages WHERE peer_id = ? AND (expires_at IS NULL OR expires_at > ?)
               ORDER BY timestamp DESC LIMIT ?"""
            ).use { ps ->
                ps.setString(1, peerId)
                ps.setLong(2, now)
                ps.setInt(3, limit)
                ps.executeQuery().use { rs -> while (rs.next()) out.add(readRow(rs)) }
            }
            // Example: stored timestamps 10, 20 and 30 with limit 2 are fetched as 30, 20 and
            // returned as 20, 30.
            out.reverse()
            out
        }

    /**
     * Ignores expiry and deletion flags, so it returns true even when every row for the peer has
     * expired but has not been purged yet.
     */
    fun hasConversation(peerId: String): Boolean = db.withConnection { conn ->
        conn.prepareStatement("SELECT 1 FROM messages WHERE peer_id = ? LIMIT 1").use { ps ->
            ps.setString(1, peerId)
            ps.executeQuery().use { it.next() }
        }
    }

    /** Un message précis, ou null s'il n'existe pas. */
    fun messageById(messageId: String): StoredMessage? = db.withConnection { conn ->
        conn.prepareStatement(
            """SELECT message_id, peer_id, sender_id, content, outgoing, timestamp, status, expires_at,
                      reply_to_id, reply_to_content, reply_to_sender,
                      deleted_for_everyone, view_once, view_once_opened, transfer_locked
               FROM messages WHERE message_id = ?"""
        ).use { ps ->
            ps.setString(1, messageId)
            ps.executeQuery().use { rs -> if (rs.next()) readRow(rs) else null }
        }
    }

    /**
     * Contenus bruts du pair avec leur horodatage, les plus récents d'abord.
     */
    fun contentsFor(peerId: String, now: Long = System.currentTimeMillis()): List<Pair<String, Long>> =
        db.withConnection { conn ->
            val out = ArrayList<Pair<String, Long>>()
            // deleted_for_everyone = 0 : exclut les messages supprimés pour tous.
            conn.prepareStatement(
                """SELECT content, timestamp FROM messages
               WHERE peer_id = ? AND deleted_for_everyone = 0
                 AND (expires_at IS NULL OR expires_at > ?)
               ORDER BY timestamp DESC"""
            ).use { ps ->
                ps.setString(1, peerId)
                ps.setLong(2, now)
                ps.executeQuery().use { rs ->
                    while (rs.next()) out.add(rs.getString(1) to rs.getLong(2))
                }
            }
            out
        }

    /** Historique des appels : messages commençant par le marqueur `CALL:`, tous pairs confondus. */
    fun callHistory(now: Long = System.currentTimeMillis()): List<StoredMessage> =
        db.withConnection { conn ->
            val out = ArrayList<StoredMessage>()
            conn.prepareStatement(
                """SELECT message_id, peer_id, sender_id, content, outgoing, timestamp, status, expires_at,
                      reply_to_id, reply_to_content, reply_to_sender,
                      deleted_for_everyone, view_once, view_once_opened, transfer_locked
               FROM messages
               WHERE content LIKE 'CALL:%' AND deleted_for_everyone = 0
                 AND (expires_at IS NULL OR expires_at > ?)
               ORDER BY timestamp DESC"""
            ).use { ps ->
                ps.setLong(1, now)
                ps.executeQuery().use { rs -> while (rs.next()) out.add(readRow(rs)) }
            }
            out
        }

    /** Last message + unread count for every conversation, newest first (liste des discussions). */
    fun conversations(now: Long = System.currentTimeMillis()): List<ConversationSummary> =
        db.withConnection { conn ->
            val out = ArrayList<ConversationSummary>()
            conn.prepareStatement(
                """SELECT m.peer_id, m.content, m.timestamp, m.outgoing, m.deleted_for_everyone,
                      (SELECT COUNT(*) FROM messages u
                         WHERE u.peer_id = m.peer_id AND u.outgoing = 0 AND u.status < ?
                           AND (u.expires_at IS NULL OR u.expires_at > ?)) AS unread
               FROM messages m
               JOIN (SELECT peer_id, MAX(timestamp) AS mx FROM messages
                     WHERE expires_at IS NULL OR expires_at > ? GROUP BY peer_id) last
                 ON m.peer_id = last.peer_id AND m.timestamp = last.mx
               ORDER BY m.timestamp DESC"""
            ).use { ps ->
                ps.setInt(1, STATUS_READ)
                // The first `now` filters the unread count and the second filters the
                // latest-timestamp subquery.
                ps.setLong(2, now)
                ps.setLong(3, now)
                ps.executeQuery().use { rs ->
                    while (rs.next()) {
                        // If reading the column throws, the row is treated as not deleted instead
                        // of aborting the whole list.
                        val deleted = runCatching { rs.getInt("deleted_for_everyone") == 1 }.getOrDefault(false)
                        out.add(
                            ConversationSummary(
                                peerId = rs.getString("peer_id"),
                                // Message supprimé pour tous : on affiche le marqueur localisé
                                // à la place du contenu.
                                lastMessage = if (deleted) S.chat_msg_deleted_by_other
                                    else rs.getString("content"),
                                lastTimestamp = rs.getLong("timestamp"),
                                lastOutgoing = rs.getInt("outgoing") == 1,
                                unread = rs.getInt("unread")
                            )
                        )
                    }
                }
            }
            out
        }

    /**
     * Relies on the column names used in the SELECTs of this class, so any new query that feeds it
     * must select the same columns.
     */
    private fun readRow(rs: java.sql.ResultSet): StoredMessage {
        // `getLong` returns 0 for SQL NULL, so `wasNull` is needed to tell "no expiry" apart from
        // a real 0.
        val expires = rs.getLong("expires_at")
        val expiresAt = if (rs.wasNull()) null else expires
        // Each flag column falls back to false if reading it throws. The other columns have no
        // such fallback, and any failure in them propagates out of the query.
        val deletedForEveryone = runCatching { rs.getInt("deleted_for_everyone") == 1 }.getOrDefault(false)
        val viewOnce = runCatching { rs.getInt("view_once") == 1 }.getOrDefault(false)
        val viewOnceOpened = runCatching { rs.getInt("view_once_opened") == 1 }.getOrDefault(false)
        val transferLocked = runCatching { rs.getInt("transfer_locked") == 1 }.getOrDefault(false)
        return StoredMessage(
            messageId = rs.getString("message_id"),
            peerId = rs.getString("peer_id"),
            senderId = rs.getString("sender_id"),
            content = rs.getString("content"),
            outgoing = rs.getInt("outgoing") == 1,
            timestamp = rs.getLong("timestamp"),
            status = rs.getInt("status"),
            expiresAt = expiresAt,
            replyToId = rs.getString("reply_to_id"),
            replyToContent = rs.getString("reply_to_content"),
            replyToSender = rs.getString("reply_to_sender"),
            deletedForEveryone = deletedForEveryone,
            viewOnce = viewOnce,
            viewOnceOpened = viewOnceOpened,
            transferLocked = transferLocked
        )
    }

    /** Replaces a message's content and status. */
    fun updateContentAndStatus(messageId: String, content: String, status: Int): Unit = db.withConnection { conn ->
        conn.prepareStatement(
            "UPDATE messages SET content = ?, status = ? WHERE message_id = ?"
        ).use { ps ->
            ps.setString(1, content)
            ps.setInt(2, status)
            ps.setString(3, messageId)
            ps.executeUpdate()
        }
    }
}
