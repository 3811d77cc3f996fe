package com.cyvofen.govchat.desktop.call

import com.cyvofen.govchat.desktop.call.DesktopCallController.CallState
import com.cyvofen.govchat.desktop.testkit.Desktop
import com.cyvofen.govchat.desktop.testkit.history
import com.cyvofen.govchat.desktop.testkit.linkDesktop
import com.cyvofen.govchat.desktop.testkit.makeContacts
import com.cyvofen.govchat.desktop.testkit.startServer
import com.cyvofen.govchat.desktop.testkit.waitUntil
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.server.StubServer

/** 1:1 calls between linked desktops on the server stand-in, driven as the call windows drive them. */
class OneToOneCallTest {
    @TempDir lateinit var tmp: File
    private val server = startServer()
    private val desktops = ArrayList<Desktop>()

    @AfterEach fun stop() {
        desktops.forEach { it.close() }
        server.stop()
    }

    private fun desktop(name: String) = linkDesktop(server.baseUrl, File(tmp, name)).also { desktops += it }

    @Test
    fun `A calls B who answers, C gets call waiting and is taken, C hangs up, then B rejects A`() {
        val (a, b, c) = listOf("a", "b", "c").map(::desktop)
        makeContacts(a, b)
        makeContacts(c, b)
        val callA = a.controller.callController
        val callB = b.controller.callController
        val callC = c.controller.callController

        callA.startCall(b.userId)
        waitUntil("B rings") { callB.state.value is CallState.Incoming }
        assertEquals(a.userId, (callB.state.value as CallState.Incoming).peerId)
        callB.accept()
        waitUntil("both Active") { callA.state.value is CallState.Active && callB.state.value is CallState.Active }
        // The calls tab and the thread mark the record of this call as live.
        waitUntil("the call marked live at A") {
            val m = a.controller.callHistory.value.firstOrNull { it.peerId == b.userId } ?: return@waitUntil false
            EtatAppelsVivants(a.controller.sallesEnAppel.value, a.controller.appelsP2P.value, b.userId)
                .enCours(m.messageId, b.userId, isGroup = false)
        }
        callB.toggleMute()
        assertEquals(true, (callB.state.value as CallState.Active).muted)

        // A third account calling B during the call is call waiting; B takes it, which hangs A up.
        callC.startCall(b.userId)
        waitUntil("call waiting at B") { b.controller.waitingCall.value != null }
        assertEquals(c.userId, assertIs<CallWaiting.Direct>(b.controller.waitingCall.value).senderId)
        assertIs<CallState.Outgoing>(callC.state.value)
        assertEquals(a.userId, (callB.state.value as CallState.Active).peerId)
        b.controller.answerWaitingCall()
        waitUntil("A hung up, B and C in the call") {
            callA.state.value is CallState.Idle && callC.state.value is CallState.Active &&
                (callB.state.value as? CallState.Active)?.peerId == c.userId
        }

        callC.hangup()
        waitUntil("B and C Idle") { callB.state.value is CallState.Idle && callC.state.value is CallState.Idle }
        // (outgoing, missed or still ongoing) of each call in x's calls tab with y
        val ended = { x: Desktop, y: Desktop -> history(x, y).map { it.isOutgoing to (it.isMissed || it.ongoing) } }
        waitUntil("both calls in both histories") {
            ended(a, b) == listOf(true to false) && ended(b, a) == listOf(false to false) &&
                ended(c, b) == listOf(true to false) && ended(b, c) == listOf(false to false)
        }

        callA.startCall(b.userId, isVideo = false)
        waitUntil("B rings again") { callB.state.value is CallState.Incoming }
        callB.reject()
        waitUntil("A back to Idle") { callA.state.value is CallState.Idle }
        waitUntil("the rejected call in both histories") {
            listOf(history(a, b), history(b, a)).all { h -> h.size == 2 && h[1].isMissed && !h[1].ongoing }
        }
    }

    @Test
    fun `with preconnect, B answering before its pre-negotiation is built still connects`() {
        val pre = StubServer(callPreconnect = true).also { it.start() }
        try {
            val (a, b) = listOf("pa", "pb").map { linkDesktop(pre.baseUrl, File(tmp, it)).also { d -> desktops += d } }
            makeContacts(a, b)
            val callA = a.controller.callController
            val callB = b.controller.callController
            callA.startCall(b.userId, isVideo = false)
            val end = System.currentTimeMillis() + 20_000
            while (callB.state.value !is CallState.Incoming && System.currentTimeMillis() < end) Thread.onSpinWait()
            callB.accept()
            waitUntil("both Active") { callA.state.value is CallState.Active && callB.state.value is CallState.Active }
            callA.hangup()
        } finally {
            pre.stop()
        }
    }
}
