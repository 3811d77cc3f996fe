/*
 * Checks the resend rate window as a pure function. fenetreDeRenvoi takes the window start, the
 * count and the current time, and returns whether a resend is allowed along with the start and
 * count to keep.
 */
package com.cyvofen.govchat.desktop.chat

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class FenetreDeRenvoiTest {
    @Test
    fun `ten resends per window, then refused until the window has passed`() {
        var etat = EtatFenetreRenvoi(autorise = true, debut = 0, compte = 0)
        repeat(MAX_RENVOIS_PAR_PAIR) {
            etat = fenetreDeRenvoi(etat.debut, etat.compte, maintenant = 1000)
            assertTrue(etat.autorise)
        }
        val refus = fenetreDeRenvoi(etat.debut, etat.compte, maintenant = FENETRE_RENVOI_MS - 1)
        assertFalse(refus.autorise)
        // A refusal leaves the start and count unchanged and differs only in autorise being false.
        assertEquals(etat, refus.copy(autorise = true))
        val neuf = fenetreDeRenvoi(refus.debut, refus.compte, maintenant = FENETRE_RENVOI_MS)
        // At time FENETRE_RENVOI_MS, one millisecond after a refusal, a new window opens at the
        // current time with a count of 1.
        assertEquals(EtatFenetreRenvoi(true, FENETRE_RENVOI_MS, 1), neuf)
    }
}
