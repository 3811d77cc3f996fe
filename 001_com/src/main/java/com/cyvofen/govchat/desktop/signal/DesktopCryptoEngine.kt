package com.cyvofen.govchat.desktop.signal

import com.cyvofen.govchat.data.remote.model.PublicKeysBundle
import java.util.Base64
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.state.PreKeyBundle

/**
 * Invalid Base64 makes the decoder throw IllegalArgumentException. Only the one-time PreKey is
 * optional; the signed and Kyber keys are always required.
 */
internal fun toPreKeyBundle(bundle: PublicKeysBundle): PreKeyBundle {
    fun b64(s: String): ByteArray = Base64.getDecoder().decode(s)
    // PreKey optionnelle : on ne fournit les champs de CE PreKey que si le bundle en
    // porte un (preKeyId > 0) ET sa clé est non vide. Sinon on construit un
    // `PreKeyBundle` SANS PreKey (identifiant -1, clé nulle).
    val hasOneTimePrekey = bundle.preKeyId > 0 && bundle.preKeyPublic.isNotEmpty()
    return PreKeyBundle(
        bundle.registrationId, bundle.deviceId,
        if (hasOneTimePrekey) bundle.preKeyId else -1,
        if (hasOneTimePrekey) ECPublicKey(b64(bundle.preKeyPublic)) else null,
        bundle.signedPreKeyId, ECPublicKey(b64(bundle.signedPreKeyPublic)), b64(bundle.signedPreKeySignature),
        IdentityKey(b64(bundle.identityKey), 0),
        bundle.kyberPreKeyId, KEMPublicKey(b64(bundle.kyberPreKeyPublic)), b64(bundle.kyberPreKeySignature)
    )
}
