/*
 * Checks that an envelope sealed for a key pair decrypts back to the same bytes, and that flipping
 * any single bit is refused.
 */
package com.cyvofen.govchat.desktop.provisioning

import org.junit.jupiter.api.Test
import org.signal.libsignal.protocol.ecc.ECKeyPair
import stubs.phone.sealProvisionMessage
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith

class ProvisioningCipherDecryptTest {
    @Test
    fun `what the format seals opens, and a changed byte is refused`() {
        val desktop = ECKeyPair.generate()
        val text = """{"version":1,"userId":"u1"}""".toByteArray()
        val envelope = sealProvisionMessage(text, desktop.publicKey)
        assertContentEquals(text, ProvisioningCipherDecrypt.decrypt(envelope, desktop.privateKey))
        // Flips the lowest bit at offsets 5 and 40 and in the last byte; each altered copy must
        // throw ProvisioningDecryptException rather than return altered text.
        for (i in listOf(5, 40, envelope.size - 1)) {
            val bad = envelope.copyOf().also { it[i] = (it[i].toInt() xor 1).toByte() }
            assertFailsWith<ProvisioningDecryptException> { ProvisioningCipherDecrypt.decrypt(bad, desktop.privateKey) }
        }
    }
}
