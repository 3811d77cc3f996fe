package com.cyvofen.govchat.desktop.provisioning

import org.junit.jupiter.api.Test
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kdf.HKDF
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.test.assertContentEquals
import kotlin.test.assertFailsWith

class ProvisioningCipherDecryptTest {
    /** The phone's side of the format in ProvisioningCipherDecrypt's KDoc. */
    private fun seal(plaintext: ByteArray, desktopPub: ECPublicKey): ByteArray {
        val eph = ECKeyPair.generate()
        val key = HKDF.deriveSecrets(eph.privateKey.calculateAgreement(desktopPub), ProvisioningCipherDecrypt.INFO.toByteArray(), 32)
        val header = byteArrayOf(ProvisioningCipherDecrypt.VERSION) + eph.publicKey.serialize()
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        c.updateAAD(header)
        return header + nonce + c.doFinal(plaintext)
    }

    @Test
    fun `what the format seals opens, and a changed byte is refused`() {
        val desktop = ECKeyPair.generate()
        val text = """{"version":1,"userId":"u1"}""".toByteArray()
        val envelope = seal(text, desktop.publicKey)
        assertContentEquals(text, ProvisioningCipherDecrypt.decrypt(envelope, desktop.privateKey))
        for (i in listOf(5, 40, envelope.size - 1)) {
            val bad = envelope.copyOf().also { it[i] = (it[i].toInt() xor 1).toByte() }
            assertFailsWith<ProvisioningDecryptException> { ProvisioningCipherDecrypt.decrypt(bad, desktop.privateKey) }
        }
    }
}
