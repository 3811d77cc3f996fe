/*
 * Tests the PIN- or password-protected session vault: persist then unlock, the distinct
 * wrong-secret messages, and reset. Each test points user.home at a fresh temporary folder and
 * afterwards puts the previous value back, so the tests never touch a real vault or each other's.
 */
package com.cyvofen.govchat.desktop.provisioning

import com.cyvofen.govchat.desktop.i18n.S
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The vault lives under user.home (OMNIIASEC_HOME unset), pointed here at a temporary folder. */
class SessionStoreTest {
    @TempDir lateinit var home: File
    /**
     * Saved before each test so restoreHome can put it back.
     */
    private var oldHome: String? = null

    /**
     * A fixed session; unlock must return a value equal to it, field for field.
     */
    private val session = PersistedSession(
        userId = "u1", deviceId = 2, sessionToken = "jeton", deviceName = "poste",
        registrationId = 7, identityKeyRecordB64 = "aWQ=", signedPreKeyRecordB64 = "c3Br",
        kyberPreKeyRecordB64 = "a3li", preKeyRecordsB64 = listOf("cGs="), serverBaseUrl = "http://127.0.0.1:1",
    )

    @BeforeEach fun pointHome() { oldHome = System.getProperty("user.home"); System.setProperty("user.home", home.path) }
    @AfterEach fun restoreHome() { System.setProperty("user.home", oldHome!!) }

    @Test
    fun `persist then unlock with the PIN gives the session back`() {
        // pinLength is stored alongside, and readPinLength returns it without unlocking.
        assertIs<PersistResult.Success>(SessionStore.persist(session, "1234", StoreSecurityMode.PIN, pinLength = 4))
        assertEquals(StoreSecurityMode.PIN, SessionStore.readSecurityMode())
        assertEquals(4, SessionStore.readPinLength())
        val r = assertIs<UnlockResult.Success>(SessionStore.unlock("1234"))
        assertEquals(session, r.session)
        r.db.close()
    }

    @Test
    fun `a wrong PIN and a wrong password are refused with their own messages`() {
        SessionStore.persist(session, "1234", StoreSecurityMode.PIN, pinLength = 4)
        assertEquals(S.unlock_pin_wrong, assertIs<UnlockResult.Failure>(SessionStore.unlock("9999")).message)
        // Clears the PIN vault so the password one can be persisted in its place.
        SessionStore.reset()
        SessionStore.persist(session, "mot de passe", StoreSecurityMode.PASSWORD)
        // A password vault records no PIN length.
        assertNull(SessionStore.readPinLength())
        assertEquals(S.unlock_password_wrong, assertIs<UnlockResult.Failure>(SessionStore.unlock("autre")).message)
    }

    @Test
    fun `reset removes the vault`() {
        SessionStore.persist(session, "secret", StoreSecurityMode.PASSWORD)
        assertTrue(SessionStore.hasSession())
        SessionStore.reset()
        assertFalse(SessionStore.hasSession())
        // Once the vault is gone, unlock fails with the not-found message instead of a
        // wrong-secret one.
        assertEquals(S.unlock_vault_not_found, assertIs<UnlockResult.Failure>(SessionStore.unlock("secret")).message)
    }
}
