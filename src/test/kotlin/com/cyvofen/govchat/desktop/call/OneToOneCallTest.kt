package com.cyvofen.govchat.desktop.call

import com.cyvofen.govchat.desktop.call.DesktopCallController.CallState
import com.cyvofen.govchat.desktop.testkit.Desktop
import com.cyvofen.govchat.desktop.testkit.linkDesktop
import com.cyvofen.govchat.desktop.testkit.makeContacts
import com.cyvofen.govchat.desktop.testkit.startServer
import com.cyvofen.govchat.desktop.testkit.waitUntil
import com.cyvofen.govchat.desktop.ui.CallRecord
import com.google.gson.Gson
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Step 13: 1:1 calls between linked desktops on the server stand-in, driven as the call windows drive them. */
class OneToOneCallTest {
    @TempDir lateinit var tmp: File
    private val server = stubs.server.StubServer(callPreconnect = true).also { it.start() }
    private val desktops = ArrayList<Desktop>()

    @AfterEach fun stop() {
        desktops.forEach { it.close() }
        server.stop()
    }

    private fun desktop(name: String) = linkDesktop(server.baseUrl, File(tmp, name)).also { desktops += it }

    /** The CALL: records of [d]'s calls tab with [peer], oldest first. */
    private fun history(d: Desktop, peer: Desktop): List<CallRecord> =
        d.controller.callHistory.value.filter { it.peerId == peer.userId }.reversed()
            .map { Gson().fromJson(it.content.removePrefix("CALL:"), CallRecord::class.java) }

    @Test
    fun `A calls B who answers, C gets call waiting, A hangs up, then B rejects A`() {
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
        fun pcOf(cc: DesktopCallController): dev.onvoid.webrtc.RTCPeerConnection? {
            val s = cc.javaClass.getDeclaredField("session").apply { isAccessible = true }.get(cc) ?: return null
            return s.javaClass.getDeclaredField("pc").apply { isAccessible = true }.get(s) as dev.onvoid.webrtc.RTCPeerConnection?
        }
        val api = callA.javaClass.getDeclaredField("webRtcApi").apply { isAccessible = true }.get(callA) as com.cyvofen.govchat.desktop.net.WebRtcApi
        System.err.println("DBG ice " + api.iceServers().map { it.urls })
        val t0 = System.currentTimeMillis()
        waitUntil("connected", 40_000) { pcOf(callA)?.connectionState == dev.onvoid.webrtc.RTCPeerConnectionState.CONNECTED && pcOf(callB)?.connectionState == dev.onvoid.webrtc.RTCPeerConnectionState.CONNECTED }
        System.err.println("DBG connected after ${System.currentTimeMillis() - t0} ms")
        System.err.println("DBG A local " + pcOf(callA)!!.localDescription.sdp.lines().filter { "candidate" in it })
        System.err.println("DBG A remote " + pcOf(callA)!!.remoteDescription.sdp.lines().filter { "candidate" in it })
        Thread.sleep(2000)
        for (cc in listOf(callA, callB)) {
            val l = java.util.concurrent.CountDownLatch(1)
            pcOf(cc)!!.getStats { r -> r.stats.values.filter { it.type.name.contains("RTP") || it.type.name.contains("PAIR") }.forEach { st -> System.err.println("DBG stat ${st.type} ${st.attributes.filterKeys { k -> k in setOf("bytesReceived","bytesSent","packetsReceived","state","nominated") }}") }; l.countDown() }
            l.await()
        }
        callB.toggleMute()
        assertEquals(true, (callB.state.value as CallState.Active).muted)

        // A third account calling B during the call is call waiting, not a busy HANGUP.
        callC.startCall(b.userId)
        waitUntil("call waiting at B") { b.controller.waitingCall.value != null }
        assertEquals(c.userId, assertIs<CallWaiting.Direct>(b.controller.waitingCall.value).senderId)
        assertIs<CallState.Outgoing>(callC.state.value)
        b.controller.rejectWaitingCall()
        waitUntil("C back to Idle") { callC.state.value is CallState.Idle }
        assertIs<CallState.Active>(callB.state.value)

        callA.hangup()
        waitUntil("both Idle") { callA.state.value is CallState.Idle && callB.state.value is CallState.Idle }
        waitUntil("the call in both histories") {
            listOf(history(a, b), history(b, a)).all { h -> h.size == 1 && !h[0].ongoing && !h[0].isMissed }
        }
        assertEquals(listOf(true, false), listOf(history(a, b)[0].isOutgoing, history(b, a)[0].isOutgoing))
        waitUntil("C's call missed at B") { history(b, c).singleOrNull()?.isMissed == true }

        callA.startCall(b.userId, isVideo = false)
        waitUntil("B rings again") { callB.state.value is CallState.Incoming }
        callB.reject()
        waitUntil("A back to Idle") { callA.state.value is CallState.Idle }
        waitUntil("the rejected call in both histories") {
            listOf(history(a, b), history(b, a)).all { h -> h.size == 2 && h[1].isMissed && !h[1].ongoing }
        }
    }
}
