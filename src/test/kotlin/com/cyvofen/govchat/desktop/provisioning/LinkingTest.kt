package com.cyvofen.govchat.desktop.provisioning

import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.testkit.connect
import com.cyvofen.govchat.desktop.testkit.linkDesktop
import com.cyvofen.govchat.desktop.testkit.linkToPhone
import com.cyvofen.govchat.desktop.testkit.newPhone
import com.cyvofen.govchat.desktop.testkit.startServer
import com.cyvofen.govchat.desktop.testkit.withHome
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Step 8: a desktop linked to the phone stand-in's account through the server stand-in. */
class LinkingTest {
    @TempDir lateinit var tmp: File
    private val server = startServer()
    private val url = server.baseUrl

    @AfterEach fun stop() = server.stop()

    @Test
    fun `a linked desktop reopens with its PIN on the same account and connects`() {
        val home = File(tmp, "a")
        val phone = newPhone(url)
        val desktop = linkDesktop(url, home, phone, secret = "2468")
        assertEquals(phone.userId, desktop.userId)
        assertEquals(ChatController.ConnectionState.CONNECTED, desktop.controller.connection.value)
        desktop.close()

        // Started again: the lock screen's PIN opens the vault on the same account and device.
        val unlocked = assertIs<UnlockResult.Success>(withHome(home) { SessionStore.unlock("2468") })
        assertEquals(desktop.session, unlocked.session)
        connect(url, unlocked).close()
    }

    @Test
    fun `a linking token used a second time leaves the desktop in Failed with nothing written`() {
        val phone = newPhone(url)
        val token = phone.linkingToken()
        assertIs<ProvisioningState.LinkingComplete>(linkToPhone(url, phone, linkingToken = token))
        assertIs<ProvisioningState.Failed>(linkToPhone(url, phone, linkingToken = token))
        assertFalse(withHome(File(tmp, "b")) { SessionStore.hasSession() })
    }
}
