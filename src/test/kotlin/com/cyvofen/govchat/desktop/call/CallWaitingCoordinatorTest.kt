package com.cyvofen.govchat.desktop.call

import com.cyvofen.govchat.data.remote.model.AdhocCallInfoDTO
import com.cyvofen.govchat.desktop.call.adhoc.DesktopAdhocCallController
import com.cyvofen.govchat.desktop.call.group.DesktopCallE2EEKeyManager
import com.cyvofen.govchat.desktop.call.group.GroupCallState
import com.cyvofen.govchat.desktop.call.group.IsolatedGroupCallController
import com.cyvofen.govchat.desktop.call.group.hasActiveWindow
import com.cyvofen.govchat.desktop.chat.ChatWebSocketClient
import com.cyvofen.govchat.desktop.chat.SesameSender
import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.net.ApiClient
import com.cyvofen.govchat.desktop.net.KeysApi
import com.cyvofen.govchat.desktop.net.MessagesApi
import com.cyvofen.govchat.desktop.net.WebRtcApi
import com.cyvofen.govchat.desktop.provisioning.BundleGenerator
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.cyvofen.govchat.desktop.signal.DesktopCryptoEngine
import com.cyvofen.govchat.desktop.signal.DesktopSignalProtocolStore
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.signal.libsignal.protocol.IdentityKeyPair

/** The call-waiting choices, with the three call controllers wired as ChatController wires them. */
class CallWaitingCoordinatorTest {
    @TempDir lateinit var dir: Path

    /** REST requests made, answered 404 in-process (no socket). */
    private val requests = CopyOnWriteArrayList<String>()
    private val api = ApiClient("http://server.test", "tok", OkHttpClient.Builder().addInterceptor { chain ->
        requests += "${chain.request().method} ${chain.request().url.encodedPath}"
        Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(404).message("Not Found")
            .body("".toResponseBody()).build()
    }.build())

    private val db by lazy { DesktopSecureDb.open(dir.resolve("me.db").toString(), "pw") }
    private val group = IsolatedGroupCallController(api, "me")
    private lateinit var waiting: CallWaitingCoordinator
    private val p2p = DesktopCallController(
        ChatWebSocketClient("http://server.test", "tok", "me", "test") {},
        WebRtcApi(api),
        { "Nom de $it" },
        isOtherCallActive = { group.state.value.hasActiveWindow },
        onIncomingWhileBusy = { s, sdp, v -> waiting.offerWhileBusy(s, sdp, v) },
    )

    private fun coordinator(): CallWaitingCoordinator {
        val id = IdentityKeyPair.generate()
        val session = PersistedSession.fromParts("me", 1, "tok", "test",
            BundleGenerator.generate(id.publicKey.serialize(), id.privateKey.serialize()))
        val engine = DesktopCryptoEngine(DesktopSignalProtocolStore.open(db, session), 1)
        val keys = DesktopCallE2EEKeyManager(SesameSender("me", 1, engine, KeysApi(api), MessagesApi(api)), "me") { emptyList() }
        val adhoc = DesktopAdhocCallController(api, keys)
        return CallWaitingCoordinator(p2p, group, adhoc, ChatWebSocketClient("http://server.test", "tok", "me", "test") {},
            { "Nom de $it" }, { "Groupe $it" }).also { c ->
            waiting = c
            group.onTerminated = { c.onActiveCallEnded() }
        }
    }

    /** In an ad-hoc call (still joining), which counts as a call in progress. */
    private fun inAdhocCall() {
        group.onIncomingAdhoc(AdhocCallInfoDTO("a1", roomName = "room-a1", initiatorId = "bob"))
        group.acceptIncoming()
        assertTrue(group.state.value.hasActiveWindow)
    }

    @AfterEach
    fun close() = db.close()

    @Test
    fun `a second 1-1 caller waits during a call, a third is refused, the waiting one rings when the call ends`() {
        val c = coordinator()
        inAdhocCall()
        p2p.onSignal("OFFER", "bob", "sdp-bob", isVideo = true, renegotiation = false)
        assertEquals(CallWaiting.Direct("bob", "sdp-bob", true, "Nom de bob"), c.waiting.value)
        p2p.onSignal("OFFER", "carol", "sdp-carol", isVideo = false, renegotiation = false)
        assertEquals("bob", (c.waiting.value as CallWaiting.Direct).senderId)
        // Another call's end does not touch it; the caller giving up withdraws it.
        c.cancelWaiting("carol")
        assertEquals("bob", (c.waiting.value as CallWaiting.Direct).senderId)
        group.leave()
        waitFor { p2p.state.value as? DesktopCallController.CallState.Incoming }
        assertEquals(DesktopCallController.CallState.Incoming("bob", "Nom de bob", true), p2p.state.value)
        assertNull(c.waiting.value)
    }

    @Test
    fun `answering a waiting group call leaves the current call and joins it`() {
        val c = coordinator()
        var switched: String? = null
        c.onSwitchAccepted = { switched = it }
        assertFalse(c.groupWhileBusy("g2", isVideo = false)) // no call: it rings as usual
        inAdhocCall()
        assertTrue(c.groupWhileBusy("g2", isVideo = false))
        c.answer()
        waitFor { requests.firstOrNull { it == "POST /v1/groupcall/g2/join" } }
        assertEquals("g2", switched)
        assertNull(c.waiting.value)
    }

    @Test
    fun `an ad-hoc call waits during a call, a second one is declined, and with no call none is`() {
        val c = coordinator()
        assertFalse(c.adhocWhileBusy(AdhocCallInfoDTO("a2", roomName = "room-a2", initiatorId = "bob"))) // it rings as usual
        inAdhocCall()
        assertTrue(c.adhocWhileBusy(AdhocCallInfoDTO("a3", roomName = "room-a3", initiatorId = "bob")))
        assertFalse(c.adhocWhileBusy(AdhocCallInfoDTO("a4", roomName = "room-a4", initiatorId = "carol")))
        waitFor { requests.firstOrNull { it == "POST /v1/adhoc-call/a4/decline" } }
        assertEquals("a3", (c.waiting.value as CallWaiting.Adhoc).info.adhocId)
        assertFalse("POST /v1/adhoc-call/a2/decline" in requests)
    }

    private fun <T : Any> waitFor(get: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            get()?.let { return it }
            Thread.sleep(20)
        }
        error("timeout")
    }
}
