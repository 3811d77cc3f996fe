/*
 * Checks which group roles may start a call at each call-policy level parsed from its wire value,
 * including a missing value and an unknown one.
 */
package com.cyvofen.govchat.desktop.groupe

import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class NiveauAppelGroupeTest {
    @Test
    fun `who may start a group call at each level`() {
        // The empty string is a role the policy does not recognise, and it is allowed only where
        // every role is.
        val roles = listOf("owner", "admin", "member", "")
        // Wire value of the group's call policy → roles allowed to start a call.
        val attendu = mapOf(
            null to roles,
            "everyone" to roles,
            "admins" to listOf("owner", "admin"),
            "owner" to listOf("owner"),
            "Admins" to listOf("owner"), // unknown value: the strictest level
        )
        for ((valeur, autorises) in attendu) {
            val niveau = NiveauAppelGroupe.depuis(valeur)
            // For every wire value, filtering all roles through peutDemarrerUnAppel must give
            // exactly the expected list, in order.
            assertEquals(autorises, roles.filter { peutDemarrerUnAppel(niveau, it) }, "niveau $valeur")
        }
    }
}
