package com.cyvofen.govchat.desktop.call.group

import com.cyvofen.govchat.desktop.call.DesktopCallController.CallState
import com.cyvofen.govchat.desktop.groupe.NiveauAppelGroupe
import com.cyvofen.govchat.desktop.groupe.peutDemarrerUnAppel
import com.cyvofen.govchat.desktop.i18n.I18n
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.net.ApiClient
import com.cyvofen.govchat.desktop.net.GroupCallApi
import com.cyvofen.govchat.desktop.testkit.Desktop
import com.cyvofen.govchat.desktop.testkit.history
import com.cyvofen.govchat.desktop.testkit.linkDesktop
import com.cyvofen.govchat.desktop.testkit.makeContacts
import com.cyvofen.govchat.desktop.testkit.startServer
import com.cyvofen.govchat.desktop.testkit.waitUntil
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Group and ad-hoc calls between linked desktops, on the server stand-in and the LiveKit stand-in:
 * each desktop's call child (`--group-call-child`) joins the room that the stand-in shares between
 * the children on this machine, where the members see each other come, raise a hand, be cut by a
 * moderator and go.
 */
class GroupCallTest {
    @TempDir lateinit var tmp: File
    private val server = startServer()
    private val open = mutableListOf<Desktop>()
    private val scope = CoroutineScope(Dispatchers.Default)

    @AfterEach fun stop() {
        scope.cancel()
        open.forEach { runCatching { it.controller.groupCallController.leave() } }
        open.forEach { runCatching { it.close() } }
        server.stop()
    }

    private fun desktop(name: String) = linkDesktop(server.baseUrl, File(tmp, name)).also { open += it }

    private fun IsolatedGroupCallController.inCall() = (state.value as? GroupCallState.Active)?.participants.orEmpty()

    private fun IsolatedGroupCallController.me() = inCall().singleOrNull { it.isLocal }

    private fun IsolatedGroupCallController.other(d: Desktop) = inCall().singleOrNull { it.identity == d.userId && !it.isLocal }

    // The child's command line (a whole class path) is too long for ProcessHandle to show its arguments.
    private fun children() = ProcessHandle.current().children().toList().toSet()

    private fun IsolatedGroupCallController.avisList() = CopyOnWriteArrayList<String>().also { l -> scope.launch { avis.collect { l += it } } }

    @Test
    fun `A starts a group call, B joins, each sees the other's hand, cut and leaving, the key reaches B`() {
        val before = children()
        val (a, b) = listOf(desktop("a"), desktop("b"))
        makeContacts(a, b)
        // B owns the group; A, a member, may start a call at the "everyone" level.
        val ok = AtomicReference<Boolean?>()
        b.controller.createGroup("Appel", listOf(a.userId), NiveauAppelGroupe.TOUS) { ok.set(it) }
        waitUntil("the group made") { ok.get() != null }
        // A learns of the group from its first message.
        b.controller.openConversation(b.controller.groups.value.single().groupId)
        b.controller.sendMessage("appel ?")
        waitUntil("the group known to A") { a.controller.groups.value.isNotEmpty() }
        val g = a.controller.groups.value.single()
        assertTrue(peutDemarrerUnAppel(NiveauAppelGroupe.depuis(g.callPolicy), g.myRole))
        val (ga, gb) = a.controller.groupCallController to b.controller.groupCallController
        val (avisA, avisB) = ga.avisList() to gb.avisList()
        // Each end of A's call is reported once (ChatController hands it to call waiting).
        val endsOfA = AtomicInteger()
        ga.onTerminated.let { wired -> ga.onTerminated = { endsOfA.incrementAndGet(); wired?.invoke() } }

        ga.start(g.groupId, video = false)
        waitUntil("B rings") { gb.state.value is GroupCallState.Incoming }
        assertEquals(g.groupId, (gb.state.value as GroupCallState.Incoming).groupId)
        gb.acceptIncoming()
        waitUntil("each sees both", 40_000) { ga.me() != null && ga.other(b) != null && gb.me() != null && gb.other(a) != null }
        assertEquals(listOf(2, 2), listOf(ga.inCall().size, gb.inCall().size))
        assertEquals(b.phone.pseudonym, ga.other(b)!!.name)
        assertEquals(a.phone.pseudonym, gb.other(a)!!.name)
        val ours = children() - before
        assertEquals(2, ours.size)
        val roster = GroupCallApi(ApiClient(server.baseUrl, a.session.sessionToken)).status(g.groupId)!!
        assertEquals(setOf(a.userId, b.userId), roster.participants.toSet())

        // The call key: made by A (the initiator), asked for and received by B.
        val key = ga.e2ee!!.getCachedKey(roster.roomName)!!
        assertTrue(key.contentEquals(gb.e2ee!!.getCachedKey(roster.roomName)))

        ga.toggleMic()
        ga.toggleCamera()
        ga.basculerMain()
        waitUntil("A's hand seen by both") { ga.me()?.mainLevee == true && gb.other(a)?.mainLevee == true }
        assertFalse(ga.isMicEnabled.value)
        assertTrue(ga.isCameraEnabled.value)

        // A moderates as the initiator, but not the owner; the owner moderates A.
        assertTrue(ga.estModerateur.value && gb.estModerateur.value && gb.estProprietaire.value)
        assertFalse(ga.peutModererSur(b.userId))
        assertTrue(gb.peutModererSur(a.userId))
        ga.couperTousSauf(emptyList())
        waitUntil("A's notice") { avisA.isNotEmpty() }
        assertEquals(I18n.fmt("gc_mod_coupes_appliques", 0), avisA.single())
        gb.couperTousSauf(emptyList())
        waitUntil("A cut, as both see") { ga.coupeParModerateur.value && ga.me()?.coupe == true && gb.other(a)?.coupe == true }
        gb.rendreLaParole(listOf(a.userId))
        waitUntil("A's cut lifted") { !ga.coupeParModerateur.value && ga.me()?.coupe == false }
        gb.retirerModerationInitiateur()
        waitUntil("B's notices") { avisB.size == 3 }
        assertEquals(listOf(I18n.fmt("gc_mod_coupes_appliques", 1), I18n.fmt("gc_mod_parole_appliquee", 1), S.gc_mod_retire_ok), avisB)
        assertTrue(GroupCallApi(ApiClient(server.baseUrl, a.session.sessionToken)).status(g.groupId)!!.initiatorModerationRevoked)
        waitUntil("A's moderation withdrawn through the room") { !ga.estModerateur.value }

        ga.leave()
        waitUntil("B sees A leave") { ga.state.value == GroupCallState.Idle && gb.inCall().map { it.identity } == listOf(b.userId) }
        gb.leave()
        waitUntil("B Idle") { gb.state.value == GroupCallState.Idle }
        waitUntil("both children ended") { ours.none { it.isAlive } }
        assertEquals(1, endsOfA.get())
        assertEquals(null, ga.e2ee!!.getCachedKey(roster.roomName))
        assertEquals(null, GroupCallApi(ApiClient(server.baseUrl, a.session.sessionToken)).status(g.groupId))
        // With no server to answer (nothing listens on port 1), no room either, rather than an exception.
        assertEquals(null, GroupCallApi(ApiClient("http://127.0.0.1:1", a.session.sessionToken)).status(g.groupId))

        // The owner keeps calls to herself; A's start, on its stale level, is refused by the server and fails.
        val set = AtomicReference<Boolean?>()
        b.controller.definirNiveauAppel(g.groupId, NiveauAppelGroupe.PROPRIETAIRE) { set.set(it) }
        waitUntil("the level set") { set.get() == true }
        ga.start(g.groupId, video = true)
        waitUntil("A's refused call") { ga.state.value is GroupCallState.Failed }
        ga.leave()
        waitUntil("A Idle again") { ga.state.value == GroupCallState.Idle }
    }

    @Test
    fun `participants added to a 1-1 call make an ad-hoc call that rings a third account`() {
        val (a, b, c) = listOf(desktop("a"), desktop("b"), desktop("c"))
        makeContacts(a, b)
        makeContacts(a, c)
        b.controller.callController.startCall(a.userId)
        waitUntil("A rings") { a.controller.callController.state.value is CallState.Incoming }
        a.controller.callController.accept()
        waitUntil("the 1:1 call") { listOf(a, b).all { it.controller.callController.state.value is CallState.Active } }
        val talked = System.currentTimeMillis()

        b.controller.ajouterParticipantsAppel(listOf(c.userId))
        val gc = c.controller.groupCallController
        waitUntil("C invited") { gc.state.value is GroupCallState.Incoming }
        gc.acceptIncoming()
        val all = listOf(a, b, c).map { it.controller }
        waitUntil("the three in the ad-hoc call", 60_000) { all.all { it.groupCallController.me() != null } }
        val ids = listOf(a, b, c).map { it.userId }.toSet()
        waitUntil("each sees the three") { all.all { ctl -> ctl.groupCallController.inCall().map { it.identity }.toSet() == ids } }
        assertTrue(all.all { it.callController.state.value is CallState.Idle })
        // The 1:1 call's record is closed at the hand-over, with the time talked until then.
        fun record(x: Desktop, y: Desktop) = history(x, y).singleOrNull()
        waitUntil("the 1:1 record closed on both sides") { listOf(record(a, b), record(b, a)).all { it != null && !it.ongoing } }
        val upTo = (System.currentTimeMillis() - talked) / 1000
        for (rec in listOf(record(a, b)!!, record(b, a)!!)) assertTrue(!rec.isMissed && rec.durationSeconds <= upTo, "$rec")

        b.controller.groupCallController.leave()
        a.controller.groupCallController.leave()
        waitUntil("the call ended for C") { gc.state.value == GroupCallState.Idle }
    }
}
