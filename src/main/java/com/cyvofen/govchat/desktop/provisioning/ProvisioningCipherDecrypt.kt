package com.cyvofen.govchat.desktop.provisioning

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kdf.HKDF

/**
 * Opens the provisioning envelope the primary device seals to the desktop's ephemeral key (the
 * public half went out in the QR's `pub_key`):
 *
 * `version(1) = 0x01 | phoneEphemeralPublic(33, 0x05-prefixed) | nonce(12) | AES-256-GCM ciphertext+tag(16)`;
 * key = HKDF-SHA256(X25519(desktop ephemeral private, phone ephemeral public), no salt, [INFO], 32);
 * the first 34 bytes are the associated data.
 */
object ProvisioningCipherDecrypt {

    const val VERSION: Byte = 0x01
    const val INFO = "OmniiaSec Provisioning Message"
    private const val PUBLIC_KEY_LENGTH = 33
    private const val NONCE_LENGTH = 12
    private const val TAG_LENGTH_BYTES = 16
    private const val HEADER_LENGTH = 1 + PUBLIC_KEY_LENGTH

    /** Returns the plaintext (UTF-8 JSON of a ProvisionMessage); any fault gives [ProvisioningDecryptException]. */
    fun decrypt(envelope: ByteArray, ephemeralPrivateKey: ECPrivateKey): ByteArray {
        if (envelope.size < HEADER_LENGTH + NONCE_LENGTH + TAG_LENGTH_BYTES) {
            throw ProvisioningDecryptException("envelope too short: ${envelope.size} bytes")
        }
        if (envelope[0] != VERSION) {
            throw ProvisioningDecryptException("unknown envelope version ${envelope[0]}")
        }
        return try {
            val phonePublic = ECPublicKey(envelope.copyOfRange(1, HEADER_LENGTH))
            val shared = ephemeralPrivateKey.calculateAgreement(phonePublic)
            val key = HKDF.deriveSecrets(shared, INFO.toByteArray(Charsets.UTF_8), 32)
            val nonce = envelope.copyOfRange(HEADER_LENGTH, HEADER_LENGTH + NONCE_LENGTH)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_LENGTH_BYTES * 8, nonce))
            cipher.updateAAD(envelope, 0, HEADER_LENGTH)
            cipher.doFinal(envelope, HEADER_LENGTH + NONCE_LENGTH, envelope.size - HEADER_LENGTH - NONCE_LENGTH)
        } catch (t: Throwable) {
            throw ProvisioningDecryptException("envelope does not open: ${t.javaClass.simpleName}: ${t.message}")
        }
    }
}
