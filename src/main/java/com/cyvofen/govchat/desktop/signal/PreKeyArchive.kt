package com.cyvofen.govchat.desktop.signal

import java.nio.ByteBuffer

/**
 * Pool of replaced signed / Kyber pre-keys, kept in the KV store so messages built on a
 * previous key can still be decrypted. Layout: `<entryLabel>_archive_<id>` holds the record,
 * `<entryLabel>_archive_replacedAt_<id>` the archiving time (ms epoch, 8 bytes).
 */
internal class PreKeyArchive(
    private val entryLabel: String,
    private val load: (String) -> ByteArray?,
    private val persist: (String, ByteArray) -> Unit,
    private val delete: (String) -> Unit,
    private val listIds: (String) -> List<Int>,
) {
    private fun key(id: Int) = "${entryLabel}_archive_$id"
    private fun replacedAtKey(id: Int) = "${entryLabel}_archive_replacedAt_$id"

    /** Stores [bytes] under [id], stamped with [atMs]. */
    fun archive(id: Int, bytes: ByteArray, atMs: Long) {
        persist(key(id), bytes)
        persist(replacedAtKey(id), ByteBuffer.allocate(8).putLong(atMs).array())
    }

    /** Drops the entries archived more than [RETENTION_MS] ago, never [currentId]. */
    fun purgeExpired(currentId: Int, now: Long = System.currentTimeMillis()) {
        listIds(entryLabel).forEach { id ->
            if (id == currentId) return@forEach
            val at = load(replacedAtKey(id))?.let { ByteBuffer.wrap(it).long } ?: return@forEach
            if (now - at > RETENTION_MS) {
                delete(key(id))
                delete(replacedAtKey(id))
            }
        }
    }

    /** Every archived record, by id. */
    fun loadAll(): Map<Int, ByteArray> =
        listIds(entryLabel).mapNotNull { id -> load(key(id))?.let { id to it } }.toMap()

    private companion object {
        /** How long a replaced key stays usable for in-flight messages (30 days). */
        const val RETENTION_MS = 30L * 24 * 60 * 60 * 1000
    }
}
