package com.cyvofen.govchat.desktop.provisioning

import com.cyvofen.govchat.data.remote.model.LinkBundleSection
import com.cyvofen.govchat.data.remote.model.PreKey
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyPair

/**
 * Result of [BundleGenerator.generate].
 *
 * `section` holds the public bundle data.
 * The remaining fields are the one-time pre-keys and the matching
 * key pairs, including the private halves and the KEM pair.
 */
data class GeneratedBundle(
    val registrationId: Int,
    val section: LinkBundleSection,
    val preKeys: List<PreKey>,
    val identityKeyPair: ECKeyPair,
    val signedPreKeyPair: ECKeyPair,
    val kyberPreKeyPair: KEMKeyPair,
    val preKeyPairs: List<ECKeyPair>,
)
