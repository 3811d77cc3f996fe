/*
 * Tests the chat controller's settings jobs against a stub server with linked desktops, plus the
 * update banner composed on its own. Each test links one or two desktops, each in its own folder
 * under the temporary directory. It drives the controller's methods and then polls with waitUntil,
 * because results arrive on background threads and through callbacks. stop closes every desktop
 * and then the server, so no desktop outlives its server.
 */
package com.cyvofen.govchat.desktop.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.net.ProfileApi
import com.cyvofen.govchat.desktop.provisioning.SessionStore
import com.cyvofen.govchat.desktop.testkit.Desktop
import com.cyvofen.govchat.desktop.testkit.linkDesktop
import com.cyvofen.govchat.desktop.testkit.makeContacts
import com.cyvofen.govchat.desktop.testkit.startServer
import com.cyvofen.govchat.desktop.testkit.waitUntil
import com.cyvofen.govchat.desktop.testkit.withHome
import com.cyvofen.govchat.desktop.ui.UpdateBanner
import com.cyvofen.govchat.desktop.ui.UpdateBannerSession
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.server.StubServer

/** The settings screen's jobs and the update banner, through ChatController, on the server stand-in. */
class SettingsTest {
    @TempDir lateinit var tmp: File
    /**
     * Started when the test instance is built; the update banner test replaces it with a
     * differently configured server, hence var.
     */
    private var server: StubServer = startServer()
    /**
     * Every desktop made by desktop() lands here so stop can close it.
     */
    private val opened = mutableListOf<Desktop>()

    @AfterEach fun stop() {
        opened.forEach { it.close() }
        server.stop()
    }

    /**
     * The name picks the home folder, so two desktops in one test need different names or they
     * would share a vault.
     */
    private fun desktop(name: String) = linkDesktop(server.baseUrl, File(tmp, name)).also { opened += it }

    private fun contacts(): Pair<Desktop, Desktop> {
        val a = desktop("a"); val b = desktop("b")
        makeContacts(a, b)
        return a to b
    }

    /**
     * Turns the callback API into a blocking call: the AtomicReference carries the result across
     * threads, and non-null marks the answer as arrived.
     */
    private fun rename(d: Desktop, name: String): ProfileApi.UpdateResult {
        val r = AtomicReference<ProfileApi.UpdateResult?>()
        d.controller.updateDisplayName(name) { r.set(it) }
        waitUntil("the rename") { r.get() != null }
        return r.get()!!
    }

    /**
     * Looks only at the currently open conversation's messages; null means the text is not (or no
     * longer) listed there.
     */
    private fun sent(d: Desktop, text: String) = d.controller.activeMessages.value.firstOrNull { it.content == text }

    @Test
    fun `a new display name reaches the contact, and a name already taken is refused`() {
        val (a, b) = contacts()
        // The name is sent with surrounding spaces, and the Ok result and the local name both come
        // back trimmed.
        assertEquals(ProfileApi.UpdateResult.Ok("Alice Neuve"), rename(a, "  Alice Neuve "))
        assertEquals("Alice Neuve", a.controller.myDisplayName.value)
        waitUntil("the new name on b") { b.controller.directory.value[a.userId]?.displayName == "Alice Neuve" }
        // Taken although the case differs, so the uniqueness check on the server ignores case.
        assertEquals(ProfileApi.UpdateResult.Taken, rename(b, "alice neuve"))
    }

    @Test
    fun `with read receipts off no read status reaches the sender`() {
        val (a, b) = contacts()
        b.controller.setReadReceipts(false)
        a.controller.openConversation(b.userId)
        a.controller.sendMessage("m1")
        // A missing message counts as status 0, so the wait keeps going until the message is
        // listed and at least delivered.
        waitUntil("m1 delivered") { (sent(a, "m1")?.status ?: 0) >= MessageStore.STATUS_DELIVERED }
        b.controller.openConversation(a.userId)
        // No event can show that something did not happen, so the test leaves 1.5 s for a stray
        // read status to arrive before checking.
        Thread.sleep(1_500)
        assertEquals(MessageStore.STATUS_DELIVERED, sent(a, "m1")!!.status)

        // Turned back on, the same opening sends the read status.
        b.controller.closeConversation()
        // Called after closing the conversation, so that the later openConversation is a fresh
        // opening that can send the read status.
        b.controller.setReadReceipts(true)
        a.controller.sendMessage("m2")
        waitUntil("m2 delivered") { (sent(a, "m2")?.status ?: 0) >= MessageStore.STATUS_DELIVERED }
        b.controller.openConversation(a.userId)
        waitUntil("m2 read") { sent(a, "m2")?.status == MessageStore.STATUS_READ }
    }

    @Test
    fun `a conversation timer makes a message expire on both sides`() {
        val (a, b) = contacts()
        // The timer is in milliseconds: 2,000 gives the message two seconds to live.
        a.controller.setConvTtl(b.userId, 2_000)
        assertEquals(2_000, a.controller.effectiveTtl(b.userId))
        a.controller.openConversation(b.userId)
        b.controller.openConversation(a.userId)
        a.controller.sendMessage("éphémère")
        waitUntil("the message on b") { sent(b, "éphémère") != null }
        // The receiver must have its own non-null expiry, equal to the sender's, so the deadline
        // travels with the message.
        val received = assertNotNull(sent(b, "éphémère")?.expiresAt)
        assertEquals(sent(a, "éphémère")!!.expiresAt, received)

        // Sleeps until the shared expiry plus 100 ms; maxOf keeps the wait at 0 if the deadline
        // has already passed, e.g. 1,700 ms left gives 1,800 ms.
        Thread.sleep(maxOf(0, received - System.currentTimeMillis()) + 100)
        // Forces the expiry sweep at once rather than waiting for the controller's own schedule.
        a.controller.triggerExpiredRefresh()
        b.controller.triggerExpiredRefresh()
        waitUntil("the message gone on both sides") { sent(a, "éphémère") == null && sent(b, "éphémère") == null }
    }

    @Test
    fun `auto-lock fires once the set delay of inactivity has passed`() {
        val d = desktop("a")
        d.controller.setAutoLockMinutes(1)
        // The last activity is put 61 s back rather than waiting a real minute; the controller's
        // own 30 s tick then sees the delay passed.
        ChatController::class.java.getDeclaredField("lastActivityMs").apply { isAccessible = true }
            .setLong(d.controller, System.currentTimeMillis() - 61_000)
        // The 40 s timeout covers one full 30 s tick plus slack.
        waitUntil("an auto-lock event", timeoutMs = 40_000) { d.controller.autoLockEvents.value > 0 }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the update banner offers a newer version until dismissed for the session, and keeps a required one`() {
        // A process-wide flag; it is reset so a dismissal left over from another test cannot hide
        // the banner.
        UpdateBannerSession.consumed = false
        // First round: minVersion null, so the update is only offered. Second round: minVersion
        // equals the latest version, so the update is required.
        for (minVersion in listOf(null, "99.0.0")) {
            server.stop()
            // A fresh server per round, so the desktop's SERVER_INFO carries that round's
            // versions.
            server = StubServer(latestVersion = "99.0.0", minVersion = minVersion).also { it.start() }
            val d = desktop("v$minVersion")
            // The banner reads serverInfo, so composing it earlier would show nothing.
            waitUntil("SERVER_INFO") { d.controller.serverInfo.value != null }
            runDesktopComposeUiTest {
                var shown by mutableStateOf(true)
                setContent { if (shown) UpdateBanner(d.controller) }
                if (minVersion != null) {
                    onNodeWithText(S.update_required_title).assertExists()
                    // A required update gives no way to dismiss it.
                    onNodeWithContentDescription(S.update_dismiss_cd).assertDoesNotExist()
                    // Ends this round's UI test; the dismissal steps below apply only to an
                    // optional update.
                    return@runDesktopComposeUiTest
                }
                onNodeWithText(S.update_available_title).assertExists()
                onNodeWithContentDescription(S.update_dismiss_cd).performClick()
                onNodeWithText(S.update_available_title).assertDoesNotExist()
                // Shown again in the same session (a new main screen after a lock): still dismissed.
                shown = false
                // Lets the removal be composed before `shown` turns true again; without it both
                // writes could merge and the banner would never leave the composition.
                waitForIdle()
                shown = true
                // Recomposed from scratch, the banner still stays hidden, so the dismissal lives
                // in UpdateBannerSession rather than in composable state.
                onNodeWithText(S.update_available_title).assertDoesNotExist()
            }
        }
    }

    @Test
    fun `deleting the account removes it from the server and the vault`() {
        val d = desktop("a")
        val ok = AtomicReference<Boolean?>()
        // The vault is wiped on the controller's worker thread, so user.home stays on this desktop's home until it answers.
        withHome(d.home) {
            assertTrue(SessionStore.hasSession())
            d.controller.deleteAccount { ok.set(it) }
            waitUntil("the deletion") { ok.get() != null }
            assertEquals(true, ok.get())
            assertFalse(SessionStore.hasSession())
        }
        // Reads the account map under the same lock the stub server uses for its state.
        assertFalse(synchronized(server.state) { d.userId in server.state.accounts })
    }
}
