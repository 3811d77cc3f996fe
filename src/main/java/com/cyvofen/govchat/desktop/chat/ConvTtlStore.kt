package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.data.DesktopSecureDb

/**
 * Lecture/écriture du TTL de conversation par pair (table `conv_ttl`).
 */
class ConvTtlStore(private val db: DesktopSecureDb) {

    /** Retourne la durée individuelle (ms) enregistrée pour ce pair,
     * ou `null` si aucune override n'est posée (=> utiliser le global). */
    fun get(peerId: String): Long? = db.withConnection { conn ->
        conn.prepareStatement("SELECT ttl_ms FROM conv_ttl WHERE peer_id = ?").use { ps ->
            ps.setString(1, peerId)
            ps.executeQuery().use { rs ->
                if (rs.next()) {
                    val v = rs.getLong(1)
                    // getLong returns 0 for an SQL NULL, so wasNull separates a NULL column from a
                    // stored value; a NULL column and a missing row both give null, which means
                    // the global setting applies.
                    if (rs.wasNull()) null else v
                } else {
                    null
                }
            }
        }
    }

    /** Enregistre (upsert) la durée individuelle, en ms ; `0` => supprime
     * toute override (la conversation hérite du réglage global). */
    fun set(peerId: String, ttlMs: Long) {
        db.withConnection { conn ->
            if (ttlMs == 0L) {
                conn.prepareStatement("DELETE FROM conv_ttl WHERE peer_id = ?").use { ps ->
                    ps.setString(1, peerId)
                    ps.executeUpdate()
                }
            } else {
                // The ON CONFLICT(peer_id) upsert keeps at most one row per peer, so a second set
                // replaces the value instead of adding a row.
                conn.prepareStatement(
                    "INSERT INTO conv_ttl (peer_id, ttl_ms) VALUES (?, ?) " +
                        "ON CONFLICT(peer_id) DO UPDATE SET ttl_ms = excluded.ttl_ms",
                ).use { ps ->
                    ps.setString(1, peerId)
                    ps.setLong(2, ttlMs)
                    ps.executeUpdate()
                }
            }
        }
    }

    /** Résout la durée effective pour ce pair : override si présente,
     * sinon la valeur globale fournie en repli. */
    fun effective(peerId: String, globalTtlMs: Long): Long = get(peerId) ?: globalTtlMs
}
