package com.cyvofen.govchat.desktop.call.group

import com.cyvofen.govchat.data.remote.model.AdhocCallInfoDTO
import com.cyvofen.govchat.desktop.net.ApiClient
import java.util.Base64
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * A group call end to end: this process as the parent, the child it spawns (`--group-call-child`)
 * on the LiveKit stand-in library (stubs/livekit, LIVEKIT_LIB_PATH set by the pom for the tests).
 */
class GroupCallLiveKitTest {
    @Test
    fun `a joined call goes Active with me, carries my toggles and raised hand, and leave ends the child`() {
        val before = children()
        val gc = IsolatedGroupCallController(ApiClient("http://127.0.0.1:9", "tok"), "me")
        var left: String? = null
        gc.onLeaveAdhoc = { left = it }
        // The media server takes the participant's identity from the token's claims.
        val claims = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"sub":"me","name":"Me","video":{"room":"room-a1"}}""".toByteArray())
        gc.joinAdhoc(
            AdhocCallInfoDTO("a1", roomName = "room-a1", token = "h.$claims.s", lkUrl = "ws://127.0.0.1:7880",
                participants = listOf("me"), initiatorId = "me"),
        )
        fun me() = (gc.state.value as? GroupCallState.Active)?.participants?.singleOrNull()
        assertTrue(waitFor { me() }.let { it.identity == "me" && it.isLocal && !it.mainLevee })
        assertEquals(before + 1, children())

        gc.toggleMic()
        gc.toggleCamera()
        gc.basculerMain()
        // The hand comes back from the room as my attribute, after the mic and camera commands.
        waitFor { me()?.mainLevee?.takeIf { it } }
        assertFalse(gc.isMicEnabled.value)
        assertTrue(gc.isCameraEnabled.value)
        gc.basculerMain()
        waitFor { me()?.takeIf { !it.mainLevee } }

        gc.leave()
        waitFor { gc.state.value as? GroupCallState.Idle }
        assertEquals("a1", left)
        waitFor { children().takeIf { it == before } }
    }

    // The child's command line (a whole class path) is too long for ProcessHandle to show its arguments.
    private fun children() = ProcessHandle.current().children().count()

    private fun <T : Any> waitFor(get: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            get()?.let { return it }
            Thread.sleep(20)
        }
        error("timeout")
    }
}
