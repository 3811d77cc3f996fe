/*
 * Runs two linked desktops against one local test server and checks 1:1 messaging, contacts and
 * invites, and the socket reconnect. shown polls a desktop's open thread for a message by text,
 * optionally by direction. answer turns a callback API into a value by waiting until the callback
 * has been called. The server keeps its state across stop and start, which the offline tests rely
 * on.
 */
package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.chat.MessageStore.Companion.STATUS_DELIVERED
import com.cyvofen.govchat.desktop.chat.MessageStore.Companion.STATUS_FAILED
import com.cyvofen.govchat.desktop.chat.MessageStore.Companion.STATUS_READ
import com.cyvofen.govchat.desktop.chat.MessageStore.Companion.STATUS_SENT
import com.cyvofen.govchat.desktop.testkit.Desktop
import com.cyvofen.govchat.desktop.testkit.linkDesktop
import com.cyvofen.govchat.desktop.testkit.makeContacts
import com.cyvofen.govchat.desktop.testkit.waitUntil
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.server.StubServer

/** Messages between two linked accounts, contacts and invites, through ChatController as MainScreen drives it. */
class MessagesTest {
    @TempDir lateinit var tmp: File
    // A fixed port, so the server stand-in can be stopped and started again at the same address (its state is kept).
    private val server = StubServer(port = ServerSocket(0).use { it.localPort }).also { it.start() }
    /**
     * Every desktop linked in a test is recorded here, so stop() can close it after the test.
     */
    private val opened = mutableListOf<Desktop>()

    @AfterEach fun stop() {
        opened.forEach { it.close() }
        server.stop()
    }

    private fun desktop(name: String) = linkDesktop(server.baseUrl, File(tmp, name)).also { opened += it }

    private fun thread(d: Desktop) = d.controller.activeMessages.value

    /** The message of [d]'s open thread with [text], once there. */
    private fun shown(d: Desktop, text: String, outgoing: Boolean? = null): MessageStore.StoredMessage {
        // A null outgoing matches messages in either direction.
        waitUntil("'$text' on ${d.phone.pseudonym}") { thread(d).any { it.content == text && (outgoing == null || it.outgoing == outgoing) } }
        return thread(d).first { it.content == text && (outgoing == null || it.outgoing == outgoing) }
    }

    private fun status(d: Desktop, id: String) = thread(d).firstOrNull { it.messageId == id }?.status

    /**
     * The callback must deliver a non-null value or the wait never ends, which is why callers map
     * null to "" before passing it on.
     */
    private fun <T> answer(what: String, call: ((T) -> Unit) -> Unit): T {
        val r = AtomicReference<T?>()
        call { r.set(it) }
        waitUntil(what) { r.get() != null }
        return r.get()!!
    }

    @Test
    fun `invite, unblock, then a message goes both ways with receipts, a quoted reply, a forward and a delete for everyone`() {
        val a = desktop("a"); val b = desktop("b")
        // The second value of the invite callback is ignored. A null token becomes "", which would
        // make the resolve below fail.
        val token = answer<String>("the invite link") { cb -> a.controller.createInviteLink { t, _ -> cb(t ?: "") } }
        assertEquals(a.phone.pseudonym, answer<String>("the invite resolved") { cb -> b.controller.resolveInvite(token) { ok, name -> cb(if (ok) name!! else "") } })
        // Resolving an invite adds the inviter as a blocked contact, so an unblock is needed
        // before messages can flow.
        assertTrue(b.controller.contacts.value.single { it.userId == a.userId }.isBlocked)
        assertTrue(answer("the unblock") { cb -> b.controller.unblockContact(a.userId, cb) })
        assertFalse(b.controller.contacts.value.single { it.userId == a.userId }.isBlocked)

        // Sent while b's thread is closed: delivered; read once b opens it.
        a.controller.openConversation(b.userId)
        a.controller.sendMessage("  bonjour Bob ")
        // The text is sent with surrounding spaces but is found trimmed.
        val sent = shown(a, "bonjour Bob")
        waitUntil("delivered") { status(a, sent.messageId) == STATUS_DELIVERED }
        // b's summary shows one unread message while its thread is still closed.
        waitUntil("b's conversation") { b.controller.conversations.value.any { it.peerId == a.userId && it.unread == 1 } }
        b.controller.openConversation(a.userId)
        assertEquals(sent.messageId, shown(b, "bonjour Bob", outgoing = false).messageId)
        // b opening the thread is what moves a's copy to read.
        waitUntil("read") { status(a, sent.messageId) == STATUS_READ }

        // A reply carries its quote.
        b.controller.sendMessage("salut Alice", replyTo = thread(b).single { it.messageId == sent.messageId })
        val reply = shown(a, "salut Alice", outgoing = false)
        // The reply carries the quoted message's id and a copy of its text.
        assertEquals(sent.messageId, reply.replyToId)
        assertEquals("bonjour Bob", reply.replyToContent)

        // Forwarded back to its author, who is told of the forward.
        a.controller.forwardMessage(reply.content, b.userId, reply)
        waitUntil("the forward on b") { thread(b).count { it.content == "salut Alice" } == 2 }
        // idOrigineDeLAvis maps a forward notice's id back to the forwarded message's id.
        waitUntil("the forward notice") { thread(b).any { ChatController.idOrigineDeLAvis(it.messageId) == reply.messageId } }

        // Deleted for everyone: gone on both sides.
        a.controller.deleteMessageForEveryone(sent.messageId, b.userId)
        // On the sender's side the flag is set at once, with no wait.
        assertTrue(thread(a).single { it.messageId == sent.messageId }.deletedForEveryone)
        waitUntil("deleted on b") { thread(b).single { it.messageId == sent.messageId }.deletedForEveryone }
    }

    @Test
    fun `a send that failed with the server unreachable is retried and arrives once, and a block stops delivery`() {
        val a = desktop("a"); val b = desktop("b")
        makeContacts(a, b)
        a.controller.openConversation(b.userId)
        b.controller.openConversation(a.userId)

        server.stop()
        a.controller.sendMessage("hors ligne")
        val failed = shown(a, "hors ligne")
        waitUntil("the failure") { status(a, failed.messageId) == STATUS_FAILED }
        server.start()
        // The wait is long to allow for reconnect delays after the server returns.
        waitUntil("reconnected", 40_000) {
            listOf(a, b).all { it.controller.connection.value == ChatController.ConnectionState.CONNECTED }
        }
        a.controller.retryMessage(failed.messageId, b.userId)
        // The retry keeps the original message id.
        assertEquals(failed.messageId, shown(b, "hors ligne").messageId)
        waitUntil("read") { status(a, failed.messageId) == STATUS_READ }
        Thread.sleep(1_000)
        // After a pause to let any duplicate arrive, b still holds exactly one copy.
        assertEquals(1, thread(b).count { it.content == "hors ligne" })

        assertTrue(answer("the block") { cb -> b.controller.blockContact(a.userId, cb) })
        a.controller.sendMessage("bloqué")
        val blocked = shown(a, "bloqué")
        // A blocked contact's message reaches sent status but is never delivered, and still shows
        // sent two seconds later.
        waitUntil("sent") { status(a, blocked.messageId) == STATUS_SENT }
        Thread.sleep(2_000)
        assertEquals(STATUS_SENT, status(a, blocked.messageId))
        assertTrue(thread(b).none { it.content == "bloqué" })
    }

    @Test
    fun `marking verified sticks, and the contact's new identity key clears it`() {
        val a = desktop("a"); val b = desktop("b")
        makeContacts(a, b)
        a.controller.openConversation(b.userId)
        a.controller.sendMessage("avant")
        // Waiting for delivery or a later status ensures a send has gone through, so a has a
        // fingerprint for b.
        waitUntil("delivered") { thread(a).any { it.content == "avant" && it.status >= STATUS_DELIVERED } }
        val before = a.controller.contactFingerprint(b.userId)!!

        a.controller.markVerified(b.userId)
        assertTrue(a.controller.activeVerified.value)
        a.controller.closeConversation()
        a.controller.openConversation(b.userId)
        // The verified mark is stored and survives closing and reopening the thread.
        assertTrue(a.controller.activeVerified.value)

        // b's phone app is reinstalled: the account registers again with a new identity key; a
        // learns it from the new keys its next send fetches.
        b.phone.reinstall()
        a.controller.sendMessage("après")
        // The reset shows up in a's thread as a system message with this fixed content.
        waitUntil("the identity reset notice") { thread(a).any { it.content == "SYSTEM:IDENTITY_RESET" } }
        waitUntil("sent to the new install") { thread(a).any { it.content == "après" && it.status == STATUS_SENT } }
        assertNotEquals(before, a.controller.contactFingerprint(b.userId))
        // The new identity key changes the fingerprint and clears the verified mark, also after
        // reopening.
        assertFalse(a.controller.activeVerified.value)
        a.controller.closeConversation()
        a.controller.openConversation(b.userId)
        assertFalse(a.controller.activeVerified.value)
    }

    @Test
    fun `a socket stopped and started again while a reconnect waits is not opened twice`() {
        // The counters are atomic because the socket reports events from its own thread.
        val connects = AtomicInteger()
        val failures = AtomicInteger()
        // Nothing listens on port 1: each connection fails and schedules a reconnect (1 s, then 2 s).
        val ws = ChatWebSocketClient("http://127.0.0.1:1", "tok", "me", "test") { e ->
            if (e == ChatWsEvent.Connecting) connects.incrementAndGet()
            if (e is ChatWsEvent.Disconnected) failures.incrementAndGet()
        }
        ws.start()
        waitUntil("the first failure") { failures.get() == 1 }
        ws.stop()
        ws.start()
        Thread.sleep(1_500)
        ws.stop()
        // A count of 2 means that the reconnect scheduled before the stop did not also open a
        // connection after the second start.
        assertEquals(2, connects.get())
    }
}
