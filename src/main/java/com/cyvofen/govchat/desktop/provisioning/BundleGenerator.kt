/*
 * Builds a linked device's pre-key material from an existing identity key pair: one signed EC
 * pre-key, one signed Kyber-1024 pre-key, 100 one-time EC pre-keys and a registration ID. Both
 * signed pre-keys are signed by the identity private key over their serialized public keys. Public
 * parts are Base64-encoded into a LinkBundleSection, while every key pair, private halves
 * included, is returned in the GeneratedBundle.
 */
package com.cyvofen.govchat.desktop.provisioning

import com.cyvofen.govchat.data.remote.model.LinkBundleSection
import com.cyvofen.govchat.data.remote.model.PreKey
import java.security.SecureRandom
import java.util.Base64
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPrivateKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType

/**
 * Generates a linked device's pre-key material given an
 * existing identity key pair. Output includes the public
 * bundle section plus the matching key pairs.
 */
object BundleGenerator {

    private const val ONE_TIME_PREKEY_COUNT = 100
    /**
     * Registration IDs are drawn below 1 shl 14, that is 0..16383.
     */
    private const val REGISTRATION_ID_BITS = 14

    /**
     * @param identityKeyPublicSerialized — serialized identity
     *        public key.
     * @param identityKeyPrivateRaw — the corresponding raw
     *        private key, used to sign the signed pre-keys.
     */
    fun generate(
        identityKeyPublicSerialized: ByteArray,
        identityKeyPrivateRaw: ByteArray,
    ): GeneratedBundle {
        val identityPub = ECPublicKey(identityKeyPublicSerialized)
        val identityPriv = ECPrivateKey(identityKeyPrivateRaw)
        // The identity pair is reassembled so its private key can sign both signed pre-keys and
        // its public key can be exported in the section.
        val identityKeyPair = ECKeyPair(identityPub, identityPriv)

        // Signed classical pre-key.
        val signedPreKeyId = randomKeyId()
        val signedPreKeyPair = ECKeyPair.generate()
        val signedPreKeyPubSer = signedPreKeyPair.publicKey.serialize()
        val signedPreKeySignature =
            identityKeyPair.privateKey.calculateSignature(signedPreKeyPubSer)

        // Signed Kyber pre-key.
        val kyberPreKeyId = randomKeyId()
        val kyberPreKeyPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
        val kyberPreKeyPubSer = kyberPreKeyPair.publicKey.serialize()
        val kyberPreKeySignature =
            identityKeyPair.privateKey.calculateSignature(kyberPreKeyPubSer)

        // One-time classical pre-keys.
        val preKeyPairs = mutableListOf<ECKeyPair>()
        // One-time pre-key IDs are sequential, 1..100, not random, so preKeyPairs[i] is the pair
        // for keyId i + 1.
        val preKeys = (1..ONE_TIME_PREKEY_COUNT).map { idx ->
            val kp = ECKeyPair.generate()
            preKeyPairs += kp
            PreKey(
                keyId = idx,
                publicKey = base64(kp.publicKey.serialize()),
            )
        }

        // nextInt(16384) can return 0, unlike randomKeyId, which never does.
        val registrationId = secureRandom.nextInt(1 shl REGISTRATION_ID_BITS)

        // The LinkBundleSection arguments are positional, so their order must match that class's
        // constructor parameters.
        return GeneratedBundle(
            registrationId = registrationId,
            section = LinkBundleSection(
                signedPreKeyId,
                base64(signedPreKeyPubSer),
                base64(signedPreKeySignature),
                base64(identityKeyPair.publicKey.serialize()),
                kyberPreKeyId,
                base64(kyberPreKeyPubSer),
                base64(kyberPreKeySignature),
            ),
            preKeys = preKeys,
            identityKeyPair = identityKeyPair,
            signedPreKeyPair = signedPreKeyPair,
            kyberPreKeyPair = kyberPreKeyPair,
            preKeyPairs = preKeyPairs.toList(),
        )
    }

    /**
     * One SecureRandom instance is shared by every call, for both key IDs and registration IDs.
     */
    private val secureRandom = SecureRandom()

    private fun randomKeyId(): Int {
        // Positive 24-bit key id in 1..0xFFFFFE; 0 is never used.
        return secureRandom.nextInt(0x00FFFFFE) + 1
    }

    private fun base64(bytes: ByteArray): String =
        Base64.getEncoder().encodeToString(bytes)
}
