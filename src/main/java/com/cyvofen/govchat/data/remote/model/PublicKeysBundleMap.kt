/*
 * Flattens a PublicKeysBundle into a map keyed by the same names as its SerializedName
 * annotations, with one entry per field.
 */
package com.cyvofen.govchat.data.remote.model

/**
 * Convertit un [PublicKeysBundle] en Map, une entrée par champ.
 */
fun PublicKeysBundle.toMap(): Map<String, Any> {
    // mapOf keeps insertion order, so iteration follows this listing; all eleven values are
    // non-null types, which fits the Any value type.
    return mapOf(
        "registrationId" to registrationId,
        "deviceId" to deviceId,
        "preKeyId" to preKeyId,
        "preKeyPublic" to preKeyPublic,
        "signedPreKeyId" to signedPreKeyId,
        "signedPreKeyPublic" to signedPreKeyPublic,
        "signedPreKeySignature" to signedPreKeySignature,
        "identityKey" to identityKey,
        "kyberPreKeyId" to kyberPreKeyId,
        "kyberPreKeyPublic" to kyberPreKeyPublic,
        "kyberPreKeySignature" to kyberPreKeySignature
    )
}
