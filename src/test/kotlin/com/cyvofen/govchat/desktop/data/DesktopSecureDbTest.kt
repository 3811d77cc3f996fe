/*
 * Tests the encrypted vault database: reopening with the right and wrong passphrase, key–value
 * upsert, and the stash of MRM entries with its time-based cleanup.
 */
package com.cyvofen.govchat.desktop.data

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFails

class DesktopSecureDbTest {
    @TempDir lateinit var dir: File

    private fun path() = File(dir, "vault.db").path

    @Test
    fun `the vault opens again with its passphrase and not with another`() {
        DesktopSecureDb.open(path(), "bonne phrase").apply { kvPut("k", "v"); close() }
        val db = DesktopSecureDb.open(path(), "bonne phrase")
        assertEquals("v", db.kvGet("k"))
        db.close()
        // assertFails accepts a failure either when opening or on the first read, since either is
        // where a wrong key can surface.
        assertFails { DesktopSecureDb.open(path(), "mauvaise phrase").kvGet("k") }
    }

    @Test
    fun `kv upsert keeps one row with the last value`() {
        val db = DesktopSecureDb.open(path(), "p")
        db.kvPut("k", "a")
        db.kvPut("k", "b")
        assertEquals("b", db.kvGet("k"))
        // Counts rows directly through SQL to prove that the second kvPut replaced the row rather
        // than adding one.
        val rows = db.withConnection { c ->
            c.createStatement().use { it.executeQuery("SELECT COUNT(*) FROM kv WHERE key = 'k'").use { rs -> rs.next(); rs.getInt(1) } }
        }
        assertEquals(1, rows)
        db.close()
    }

    @Test
    fun `stashed MRM come back by group in time order and cleanup is strictly before`() {
        val db = DesktopSecureDb.open(path(), "p")
        db.stashMrm("g1", "s", "m2", "p2", 2000)
        db.stashMrm("g2", "s", "mx", "px", 500)
        db.stashMrm("g1", "s", "m1", "p1", 1000)
        // m1 was stashed last but comes first: results are sorted by timestamp, not by insertion
        // order, and g2's entry is left out.
        assertEquals(listOf("m1", "m2"), db.stashedMrmForGroup("g1").map { it.messageId })
        // The cutoff is 1000, so only g2's entry at 500 goes; m1 at exactly 1000 survives, which
        // makes the cutoff strictly before.
        assertEquals(1, db.cleanupStashedMrm(1000))
        assertEquals(listOf("m1", "m2"), db.stashedMrmForGroup("g1").map { it.messageId })
        assertEquals(emptyList(), db.stashedMrmForGroup("g2"))
        db.close()
    }
}
