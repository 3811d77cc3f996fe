package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.data.DesktopSecureDb

/**
 * Journal des envois 1-à-1.
 *
 * Une entrée = un envoi pour un (message, peer, device). Les entrées plus anciennes
 * que [RETENTION_MS] sont purgées à chaque enregistrement.
 */
class JournalDesEnvois(private val db: DesktopSecureDb) {

    /** Ce qu'un replay relit : la donnée stockée, le flag `system`, et la clé de ratchet —
     *  non nulle uniquement si la ligne lue est celle du device demandé. */
    class Entree(
        val contenu: ByteArray?,
        val system: Boolean,
        val cleDeRatchet: ByteArray?
    )

    /** Enregistre l'envoi pour chaque device de [clesDeRatchet] (`device_id → clé de ratchet`).
     *  Ne fait rien si [messageId] est vide ou si la carte est vide. */
    fun enregistrer(
        messageId: String,
        peerId: String,
        contenu: ByteArray?,
        system: Boolean,
        clesDeRatchet: Map<Int, ByteArray>
    ) {
        if (messageId.isBlank() || clesDeRatchet.isEmpty()) return
        /**
         * One timestamp serves both the purge cutoff and every inserted row, so all devices of one
         * send share created_at.
         */
        val now = System.currentTimeMillis()
        db.withConnection { c ->
            // Purge des entrées expirées puis insertion en batch, une ligne par device
            c.prepareStatement("DELETE FROM envois_1a1 WHERE created_at < ?").use { ps ->
                ps.setLong(1, now - RETENTION_MS)
                ps.executeUpdate()
            }
            // INSERT OR REPLACE means re-sending the same message to the same device overwrites
            // the earlier row and refreshes created_at.
            c.prepareStatement(
                """INSERT OR REPLACE INTO envois_1a1
                   (message_id, peer_id, device_id, contenu, system, ratchet_key, created_at)
                   VALUES (?, ?, ?, ?, ?, ?, ?)"""
            ).use { ps ->
                for ((deviceId, cle) in clesDeRatchet) {
                    ps.setString(1, messageId); ps.setString(2, peerId)
                    ps.setInt(3, deviceId)
                    ps.setBytes(4, contenu)
                    ps.setInt(5, if (system) 1 else 0)
                    ps.setBytes(6, cle)
                    ps.setLong(7, now)
                    // Example: a map with devices 1 and 2 yields two rows with the same content
                    // and distinct keys.
                    ps.addBatch()
                }
                ps.executeBatch()
            }
        }
    }

    /** L'entrée à rejouer pour un (message, peer), de préférence celle de [deviceId] ;
     *  la clé de ratchet n'est rendue que si la ligne trouvée est celle de [deviceId].
     *  Retourne `null` si rien n'est enregistré. */
    fun entree(messageId: String, peerId: String, deviceId: Int): Entree? = db.withConnection { c ->
        c.prepareStatement(
            """SELECT contenu, system, ratchet_key, device_id FROM envois_1a1
               WHERE message_id = ? AND peer_id = ?
               ORDER BY CASE WHEN device_id = ? THEN 0 ELSE 1 END LIMIT 1"""
        ).use { ps ->
            ps.setString(1, messageId); ps.setString(2, peerId); ps.setInt(3, deviceId)
            // With no row for the requested device, the ORDER BY falls back to any other device's
            // row for this message and peer.
            ps.executeQuery().use { rs ->
                if (!rs.next()) return@withConnection null
                // A row from another device of the same peer still supplies the content and system
                // flag, but its ratchet key is withheld because it belongs to that other device.
                val memeAppareil = rs.getInt("device_id") == deviceId
                Entree(
                    contenu = rs.getBytes("contenu"),
                    system = rs.getInt("system") == 1,
                    cleDeRatchet = if (memeAppareil) rs.getBytes("ratchet_key") else null
                )
            }
        }
    }

    /**
     * 14 days is 14 × 24 × 3,600,000 = 1,209,600,000 ms.
     */
    private companion object {
        /** 14 jours. */
        const val RETENTION_MS: Long = 14L * 24 * 3600_000
    }
}
