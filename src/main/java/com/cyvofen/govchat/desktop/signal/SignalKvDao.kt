package com.cyvofen.govchat.desktop.signal

import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import java.util.Base64

/**
 * Signal store backed by [DesktopSecureDb]'s
 * key→base64-string KV table ([DesktopSecureDb.kvPut] / [DesktopSecureDb.kvGet]).
 */
class SignalKvDao(private val db: DesktopSecureDb) {
    companion object {
        const val SESSION_PREFIX     = "session_"
        const val PREKEY_PREFIX      = "preKey_"
        const val SENDERKEY_PREFIX   = "senderKey_"

        private val encoder = Base64.getEncoder()
        private val decoder = Base64.getDecoder()
    }

    /**
     * Bytes are stored as base64 text because the KV table holds only strings; loadBytes reverses
     * this.
     */
    fun saveBytes(key: String, data: ByteArray) {
        db.kvPut(key, encoder.encodeToString(data))
    }

    fun loadBytes(key: String): ByteArray? =
        db.kvGet(key)?.let(decoder::decode)

    /**
     * A stored empty value still counts as present, since only a null lookup means absent.
     */
    fun exists(key: String): Boolean = db.kvGet(key) != null

    fun delete(key: String) {
        db.kvRemove(key)
    }

    /**
     * Map keys keep their full stored name, prefix included; a value that is not valid base64
     * makes decode throw.
     */
    fun allSessions(): Map<String, ByteArray> =
        db.kvEntries(SESSION_PREFIX).mapValues { decoder.decode(it.value) }

    fun allPreKeys(): Map<String, ByteArray> =
        db.kvEntries(PREKEY_PREFIX).mapValues { decoder.decode(it.value) }

    fun allSenderKeys(): Map<String, ByteArray> =
        db.kvEntries(SENDERKEY_PREFIX).mapValues { decoder.decode(it.value) }

    /**
     * The numeric ids of every archived pre-key stored under `<prefix>_archive_`.
     * Keys whose remainder is not a plain integer are ignored.
     */
    fun listArchivedPreKeyIds(prefix: String): List<Int> {
        val marker = "${prefix}_archive_"
        // Every key under the marker is returned, including `replacedAt_` entries, so those must
        // be dropped before parsing ids.
        return db.kvEntries(marker).keys
            // Skip the `replacedAt_` entries, which share the archive marker.
            .filterNot { it.startsWith("${marker}replacedAt_") }
            .mapNotNull { it.removePrefix(marker).toIntOrNull() }
    }
}
