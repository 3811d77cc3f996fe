/*
 * Tests MessageStore over a fresh DesktopSecureDb file that is opened before each test and closed
 * after it. The msg helper builds a delivered message whose sender is the peer for incoming
 * messages and "me" for outgoing ones, with content "texte " followed by the id. The now arguments
 * pin the clock, so expiry is decided by the test.
 */
package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MessageStoreTest {
    @TempDir lateinit var dir: File
    private lateinit var db: DesktopSecureDb
    private lateinit var store: MessageStore

    @BeforeEach fun open() {
        db = DesktopSecureDb.open(File(dir, "m.db").path, "p")
        store = MessageStore(db)
    }

    @AfterEach fun close() = db.close()

    private fun msg(id: String, peer: String, ts: Long, outgoing: Boolean = false, expiresAt: Long? = null) =
        MessageStore.StoredMessage(id, peer, if (outgoing) "me" else peer, "texte $id", outgoing, ts, MessageStore.STATUS_DELIVERED, expiresAt)

    @Test
    fun `the newest page comes first and a wider window adds the older ones`() {
        (1..5).forEach { store.insert(msg("m$it", "alice", it * 10L)) }
        // Timestamps are 10 to 50. A limit of 2 keeps the two newest, 40 and 50, in ascending
        // order, and a limit of 4 adds 20 and 30 before them.
        assertEquals(listOf("m4", "m5"), store.recentMessages("alice", 2, now = 0).map { it.messageId })
        assertEquals(listOf("m2", "m3", "m4", "m5"), store.recentMessages("alice", 4, now = 0).map { it.messageId })
    }

    @Test
    fun `conversation summaries give the last message and unread count, newest first`() {
        store.insert(msg("a1", "alice", 10))
        store.insert(msg("a2", "alice", 30))
        store.insert(msg("b1", "bob", 20, outgoing = true))
        val list = store.conversations(now = 0)
        // Summaries are ordered by last message time: alice's last is at 30 and bob's at 20.
        assertEquals(listOf("alice", "bob"), list.map { it.peerId })
        assertEquals("texte a2", list[0].lastMessage)
        // Unread counts only incoming messages: alice has 2, and bob's only message is outgoing,
        // so he has 0.
        assertEquals(2, list[0].unread)
        assertEquals(0, list[1].unread)
        store.markRead("alice")
        assertEquals(0, store.conversations(now = 0)[0].unread)
    }

    @Test
    fun `expired messages are hidden then purged`() {
        store.insert(msg("old", "alice", 10, expiresAt = 100))
        store.insert(msg("keep", "alice", 20))
        // A message with expiresAt equal to now is already hidden, so expiry includes that exact
        // instant.
        assertEquals(listOf("keep"), store.messagesFor("alice", now = 100).map { it.messageId })
        store.purgeExpired(now = 100)
        assertEquals(null, store.messageById("old"))
        assertTrue(store.messageById("keep") != null)
    }

    @Test
    fun `delete for everyone blanks the message, even one arriving after the deletion`() {
        store.insert(msg("m1", "alice", 10))
        assertTrue(store.markDeletedForEveryone("m1"))
        // Marking an id that is not stored still returns true, and the deletion is recorded for
        // the message's later arrival.
        assertTrue(store.markDeletedForEveryone("late"))
        store.insert(msg("late", "alice", 20))
        for (id in listOf("m1", "late")) {
            val m = store.messageById(id)!!
            assertTrue(m.deletedForEveryone)
            assertEquals("", m.content)
        }
        // the tombstone applies once: a later message with no deletion stays intact
        store.insert(msg("other", "alice", 30))
        assertFalse(store.messageById("other")!!.deletedForEveryone)
    }
}
