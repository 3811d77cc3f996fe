/*
 * Tests linking a desktop to a phone's account: reopening the vault with a PIN, refusing a reused
 * linking token, and the link screen writing the vault once even when its completion effect runs
 * late. Phone and desktop come from the test kit and share one stub server per test, which stop
 * shuts down.
 */
package com.cyvofen.govchat.desktop.provisioning

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.ui.LinkDeviceScreen
import com.cyvofen.govchat.desktop.testkit.connect
import com.cyvofen.govchat.desktop.testkit.linkDesktop
import com.cyvofen.govchat.desktop.testkit.linkToPhone
import com.cyvofen.govchat.desktop.testkit.newPhone
import com.cyvofen.govchat.desktop.testkit.startServer
import com.cyvofen.govchat.desktop.testkit.withHome
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import stubs.phone.readQr

/** Linking a desktop to the phone stand-in's account through the server stand-in, and the link screen's vault. */
class LinkingTest {
    @TempDir lateinit var tmp: File
    private val server = startServer()
    private val url = server.baseUrl

    @AfterEach fun stop() = server.stop()

    @Test
    fun `a linked desktop reopens with its PIN on the same account and connects`() {
        val home = File(tmp, "a")
        val phone = newPhone(url)
        // The secret "2468" becomes the vault's PIN, which the unlock below uses.
        val desktop = linkDesktop(url, home, phone, secret = "2468")
        assertEquals(phone.userId, desktop.userId)
        assertEquals(ChatController.ConnectionState.CONNECTED, desktop.controller.connection.value)
        desktop.close()

        // Started again: the lock screen's PIN opens the vault on the same account and device.
        val unlocked = assertIs<UnlockResult.Success>(withHome(home) { SessionStore.unlock("2468") })
        // The unlocked session must equal the one linking produced, so the same account and device
        // come back.
        assertEquals(desktop.session, unlocked.session)
        // Connecting with the unlocked session must succeed; the connection is closed at once.
        connect(url, unlocked).close()
    }

    @Test
    fun `a linking token used a second time is refused and leaves the desktop in Failed`() {
        val phone = newPhone(url)
        val token = phone.linkingToken()
        // The first use of the token completes the link.
        assertIs<ProvisioningState.LinkingComplete>(linkToPhone(url, phone, linkingToken = token))
        val second = assertIs<ProvisioningState.Failed>(linkToPhone(url, phone, linkingToken = token))
        // The failure message begins with the server's HTTP status, 403, for the second use of the
        // same token.
        assertTrue(second.message.startsWith("Link HTTP 403"), second.message)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `one Finalize on the link screen writes the vault once and opens it`() = withHome(File(tmp, "screen")) {
        val phone = newPhone(url)
        // Thread-safe, because the screen's callback and the checks below may run on different
        // threads.
        val opened = CopyOnWriteArrayList<ChatController>()
        // The link request is held on the server until the frame that draws "Completing". The
        // Finalize click's release also sets `clicked`, so that frame launches this effect before the
        // screen's own: it lets the request through and waits until the screen's state is
        // LinkingComplete, and the screen's effect then runs late, as on a busy UI thread.
        val linked = CountDownLatch(1)
        // Opened by the effect below to let the held link request reach the server.
        val release = CountDownLatch(1)
        // Snapshot state, so writing it from the pointer handler recomposes and restarts the
        // LaunchedEffect keyed on it.
        var clicked by mutableStateOf(false)
        runDesktopComposeUiTest {
            setContent {
                // Lets the server go, then blocks this effect until the linking thread has written
                // the screen's state.
                LaunchedEffect(clicked) { if (clicked) { release.countDown(); linked.await() } }
                val onRelease = Modifier.pointerInput(Unit) {
                    // The Final pass sees the release after the screen's own handlers, so the
                    // click has already reached the Finalize button.
                    awaitPointerEventScope { while (true) if (awaitPointerEvent(PointerEventPass.Final).type == PointerEventType.Release) clicked = true }
                }
                Box(onRelease) {
                    LinkDeviceScreen(url) { opened += it }
                }
            }
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(S.link_device_scan_qr).fetchSemanticsNodes().isNotEmpty() }
            val png = File(tmp, "qr.png")
            // The QR is captured as a PNG and decoded for the phone, which then provisions through
            // the server.
            ImageIO.write(onNodeWithContentDescription(S.link_device_qr_cd).captureToImage().toAwtImage(), "png", png)
            phone.provision(readQr(png))
            waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(S.link_device_finalize).fetchSemanticsNodes().isNotEmpty() }
            // The same PIN goes into the second and third editable fields; the first is left as
            // the screen filled it.
            onAllNodes(hasSetTextAction())[1].performTextInput("2222")
            onAllNodes(hasSetTextAction())[2].performTextInput("2222")
            // Fires when the thread named completeLinking writes any snapshot state, taken here as
            // the screen's state reaching LinkingComplete.
            val watch = Snapshot.registerGlobalWriteObserver { if (Thread.currentThread().name == "completeLinking") linked.countDown() }
            val holding = CountDownLatch(1)
            // Holds the server's state lock until `release`, so the link request blocks; `holding`
            // makes sure the lock is taken before the click.
            thread { synchronized(server.state) { holding.countDown(); release.await() } }
            holding.await()
            onNodeWithText(S.link_device_finalize).performClick()
            // Stops on either outcome, so a failure shows up in the assertions below rather than
            // as a timeout.
            waitUntil(timeoutMillis = 30_000) { opened.isNotEmpty() || onAllNodesWithText(S.link_device_failed).fetchSemanticsNodes().isNotEmpty() }
            watch.dispose()
            // Waits for the link-persist thread to finish, so the vault is fully written before
            // the checks and the unlock.
            while (Thread.getAllStackTraces().keys.any { it.name == "link-persist" }) Thread.sleep(20)
            assertEquals(0, onAllNodesWithText(S.link_device_failed).fetchSemanticsNodes().size)
            // Exactly one controller, even though the screen's completion effect ran late.
            assertEquals(1, opened.size)
            opened.forEach { it.close() }
        }
        // The vault written by the screen opens with the PIN typed into it; the returned database
        // is closed.
        assertIs<UnlockResult.Success>(SessionStore.unlock("2222")).db.close()
    }
}
