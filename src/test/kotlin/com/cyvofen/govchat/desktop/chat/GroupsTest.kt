/*
 * Drives three linked desktops against one local test server through ChatController's group calls.
 * groupOfThree makes b and c contacts of a, waits until a sees both, and has a create a group over
 * all its contacts; it returns the desktops, the group id and the name. say and reads open the
 * group thread and poll until a message has been sent or shown. Every desktop is added to open, so
 * that stop can close them all before stopping the server.
 */
package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.groupe.NiveauAppelGroupe
import com.cyvofen.govchat.desktop.provisioning.SessionStore
import com.cyvofen.govchat.desktop.provisioning.UnlockResult
import com.cyvofen.govchat.desktop.testkit.Desktop
import com.cyvofen.govchat.desktop.testkit.connect
import com.cyvofen.govchat.desktop.testkit.linkDesktop
import com.cyvofen.govchat.desktop.testkit.makeContacts
import com.cyvofen.govchat.desktop.testkit.startServer
import com.cyvofen.govchat.desktop.testkit.waitUntil
import com.cyvofen.govchat.desktop.testkit.withHome
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Groups through ChatController as the GROUPS tab drives it, three accounts on the server stand-in. */
class GroupsTest {
    @TempDir lateinit var tmp: File
    private val server = startServer()
    private val url = server.baseUrl
    /**
     * This list is the only record of live desktops. restart swaps entries in it, so that each
     * desktop is closed exactly once.
     */
    private val open = mutableListOf<Desktop>()

    @AfterEach fun stop() {
        // Each close runs inside runCatching, so one failing close skips neither the others nor
        // the server stop.
        open.forEach { runCatching { it.close() } }
        server.stop()
    }

    private fun desktop(name: String) = linkDesktop(url, File(tmp, name)).also { open += it }

    /** Closes the controller and its vault, unlocks again and creates a new controller. */
    private fun restart(d: Desktop): Desktop {
        // The old controller and vault are closed before unlocking again, and the desktop is
        // removed from open so it is not closed a second time.
        d.close()
        open -= d
        // The unlock runs under the desktop's own home. The cast throws if the result is anything
        // other than Success.
        val unlocked = withHome(d.home) { SessionStore.unlock("1234") } as UnlockResult.Success
        // The new Desktop keeps the phone and home. It takes the freshly unlocked session and
        // database, plus a new connection to the same url.
        return Desktop(d.phone, d.home, unlocked.session, unlocked.db, connect(url, unlocked)).also { open += it }
    }

    /** Three desktops; a has b and c as contacts and creates a group of the three. */
    private fun groupOfThree(level: NiveauAppelGroupe = NiveauAppelGroupe.TOUS): Triple<List<Desktop>, String, String> {
        val (a, b, c) = listOf(desktop("a"), desktop("b"), desktop("c"))
        makeContacts(b, a)
        makeContacts(c, a)
        // Contacts arrive asynchronously, and createGroup below uses a's list as it stands, so the
        // wait makes both b and c members.
        waitUntil("a's contacts") { a.controller.contacts.value.map { it.userId }.containsAll(listOf(b.userId, c.userId)) }
        // The value stays null until createGroup's callback reports success or failure.
        val ok = AtomicReference<Boolean?>()
        a.controller.createGroup("Équipe", a.controller.contacts.value.map { it.userId }, level) { ok.set(it) }
        waitUntil("the group created") { ok.get() != null }
        assertEquals(true, ok.get())
        // single() requires that a has exactly one group at this point.
        val gid = a.controller.groups.value.single().groupId
        return Triple(listOf(a, b, c), gid, "Équipe")
    }

    private fun say(from: Desktop, gid: String, text: String) {
        // sendMessage goes to the open conversation, so the group thread is opened first.
        from.controller.openConversation(gid)
        from.controller.sendMessage(text)
        // The wait ends once the status has left 0. The next line requires that it is not 4, the
        // value the first test waits on as the failure.
        waitUntil("'$text' sent") { from.controller.activeMessages.value.any { it.content == text && it.status != 0 } }
        assertNotEquals(4, from.controller.activeMessages.value.first { it.content == text }.status, "'$text' not sent")
    }

    private fun reads(d: Desktop, gid: String, text: String) {
        d.controller.openConversation(gid)
        // take(8) only shortens the user id in the wait's label.
        waitUntil("'$text' read by ${d.userId.take(8)}") { d.controller.activeMessages.value.any { it.content == text } }
    }

    @Test
    fun `a group reaches the others and every member reads the others, also after a restart`() {
        // The variable is a var because the desktops are replaced by their restarted versions
        // further down.
        var (ds, gid, name) = groupOfThree()
        say(ds[0], gid, "from a")
        for (d in ds.drop(1)) {
            reads(d, gid, "from a")
            // The group's name can reach a member after its first message, so the group is awaited
            // separately before groupTitle is checked.
            waitUntil("the group known") { d.controller.groups.value.any { it.groupId == gid && it.name == name } }
            assertEquals(name, d.controller.groupTitle(gid))
        }
        for (i in 1..2) {
            say(ds[i], gid, "from $i")
            // Each message must be read by every member except its sender.
            ds.filterIndexed { j, _ -> j != i }.forEach { reads(it, gid, "from $i") }
        }

        // All three restart, then each sends again. This proves that group state survives a new
        // unlock and a new connection.
        ds = ds.map { restart(it) }
        for (i in 0..2) {
            say(ds[i], gid, "again from $i")
            ds.filterIndexed { j, _ -> j != i }.forEach { reads(it, gid, "again from $i") }
        }

        // With the server unreachable a group send fails, as a 1:1 send does, rather than stay in progress.
        server.stop()
        ds[0].controller.sendMessage("hors ligne")
        // ds[0] still has the group open from its last say, so this send targets the group.
        waitUntil("the failure") { ds[0].controller.activeMessages.value.any { it.content == "hors ligne" && it.status == 4 } }
    }

    @Test
    fun `a device linked later to a member reads the group's next message`() {
        val (ds, gid, _) = groupOfThree()
        val (a, b) = ds
        say(a, gid, "first")
        reads(b, gid, "first")
        // b's second desktop has no sender key of a yet: a's send meets a 409 and must hand it over first.
        val b2 = linkDesktop(url, File(tmp, "b2"), b.phone).also { open += it }
        // b2 must know the group before a sends, otherwise reads on b2 could not open it.
        waitUntil("the group on b2") { b2.controller.groups.value.any { it.groupId == gid } }
        say(a, gid, "second")
        reads(b2, gid, "second")
    }

    @Test
    fun `roles, call level, removal and leaving are applied and read back`() {
        // The PROPRIETAIRE level is read back from the server as the callPolicy "owner".
        val (ds, gid, _) = groupOfThree(NiveauAppelGroupe.PROPRIETAIRE)
        val (a, b, c) = ds
        assertEquals("owner", a.controller.groups.value.single().callPolicy)

        // c becomes admin, as the admin editor applies it; c reads its role back from the server.
        val roles = AtomicReference<Map<String, String>>()
        a.controller.fetchGroupMemberRoles(gid) { roles.set(it) }
        waitUntil("the roles") { roles.get() != null }
        val applied = AtomicReference<Map<String, String>>()
        // The call takes the current role map, the acting user and the set of users who should be
        // admins. Its callback returns the resulting roles.
        a.controller.applyAdminChanges(gid, roles.get(), a.userId, setOf(c.userId)) { applied.set(it) }
        waitUntil("the admin change") { applied.get() != null }
        assertEquals("admin", applied.get()[c.userId])
        val seenByC = AtomicReference<Map<String, String>>()
        // c fetches the roles on its own, so the map comes from the server and not from a's local
        // copy.
        c.controller.fetchGroupMemberRoles(gid) { seenByC.set(it) }
        waitUntil("c's view of the roles") { seenByC.get() != null }
        assertEquals(mapOf(a.userId to "owner", b.userId to "member", c.userId to "admin"), seenByC.get())

        val levelSet = AtomicReference<Boolean?>()
        a.controller.definirNiveauAppel(gid, NiveauAppelGroupe.ADMINS) { levelSet.set(it) }
        waitUntil("the call level") { levelSet.get() != null }
        assertEquals(true, levelSet.get())
        // depuis maps the stored callPolicy string back to the enum.
        assertEquals(NiveauAppelGroupe.ADMINS, NiveauAppelGroupe.depuis(a.controller.groups.value.single().callPolicy))

        // b removed: a's next message reaches c only.
        say(a, gid, "before")
        reads(b, gid, "before")
        val removed = AtomicReference<Boolean?>()
        a.controller.removeGroupMember(gid, b.userId) { removed.set(it) }
        waitUntil("the removal") { removed.get() != null }
        assertEquals(true, removed.get())
        // The send waits until a's member list no longer holds b, so that the next send is
        // addressed to c only.
        waitUntil("a's member list") { b.userId !in a.controller.groups.value.single().members }
        say(a, gid, "after")
        reads(c, gid, "after")
        // b's open thread is the group, since reads opened it. The pause gives a late delivery
        // time to show up before its absence is asserted.
        Thread.sleep(500)
        assertFalse(b.controller.activeMessages.value.any { it.content == "after" }, "a removed member still receives")

        // c leaves: the group is gone from c, and from the server's member list.
        val left = AtomicReference<Boolean?>()
        c.controller.leaveGroup(gid) { left.set(it) }
        waitUntil("c has left") { left.get() != null }
        assertEquals(true, left.get())
        waitUntil("the group gone from c") { c.controller.groups.value.none { it.groupId == gid } }
        val after = AtomicReference<Map<String, String>>()
        a.controller.fetchGroupMemberRoles(gid) { after.set(it) }
        waitUntil("the roles after leaving") { after.get() != null }
        // After b's removal and c's departure, only a keeps a role in the group.
        assertEquals(setOf(a.userId), after.get().keys)
    }
}
