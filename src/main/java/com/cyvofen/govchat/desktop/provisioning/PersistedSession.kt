/*
 * Turns a finished device link into a flat record of strings and numbers that Gson can write and
 * read back. fromLinkingComplete pulls the account fields and the generated key bundle out of a
 * LinkingComplete state and passes them to fromParts. fromParts rebuilds the libsignal identity,
 * signed, Kyber and one-time prekey records from that bundle. It then serializes each record and
 * base64-encodes the bytes. The server URL defaults to null when no value is given.
 */
package com.cyvofen.govchat.desktop.provisioning

import com.google.gson.annotations.SerializedName
import java.util.Base64
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * Serializable snapshot of the linked-device Signal protocol state.
 *
 * Records are stored as base64-encoded serialized bytes to allow Gson round-tripping.
 */
data class PersistedSession(
    @SerializedName("userId") val userId: String,
    @SerializedName("deviceId") val deviceId: Int,
    @SerializedName("sessionToken") val sessionToken: String,
    @SerializedName("deviceName") val deviceName: String,
    @SerializedName("registrationId") val registrationId: Int,
    @SerializedName("identityKeyRecord") val identityKeyRecordB64: String,
    @SerializedName("signedPreKeyRecord") val signedPreKeyRecordB64: String,
    @SerializedName("kyberPreKeyRecord") val kyberPreKeyRecordB64: String,
    @SerializedName("preKeyRecords") val preKeyRecordsB64: List<String>,
    /**
     * The server URL this session was linked to; may be absent.
     */
    @SerializedName("serverBaseUrl") val serverBaseUrl: String? = null,
) {
    companion object {
        fun fromLinkingComplete(
            state: ProvisioningState.LinkingComplete,
            serverBaseUrl: String,
        ): PersistedSession = fromParts(
            userId = state.userId,
            deviceId = state.deviceId,
            sessionToken = state.sessionToken,
            deviceName = state.deviceName,
            bundle = state.generatedBundle,
            serverBaseUrl = serverBaseUrl,
        )

        /**
         * The signature fields in bundle.section must be valid base64, or the decoder throws
         * IllegalArgumentException before any record is built.
         */
        fun fromParts(
            userId: String,
            deviceId: Int,
            sessionToken: String,
            deviceName: String,
            bundle: GeneratedBundle,
            serverBaseUrl: String? = null,
        ): PersistedSession {
            val enc = Base64.getEncoder()
            val dec = Base64.getDecoder()
            // The signed and Kyber prekey records share this one timestamp, which is taken when
            // the snapshot is built rather than when the keys were generated.
            val now = System.currentTimeMillis()

            // The raw public key is wrapped in an IdentityKey so that the public and private
            // halves serialize together as a single record.
            val identityKeyPairRecord = IdentityKeyPair(
                IdentityKey(bundle.identityKeyPair.publicKey),
                bundle.identityKeyPair.privateKey,
            )
            val signedPreKey = SignedPreKeyRecord(
                bundle.section.signedPreKeyId,
                now,
                bundle.signedPreKeyPair,
                dec.decode(bundle.section.signedPreKeySignature),
            )
            val kyberPreKey = KyberPreKeyRecord(
                bundle.section.kyberPreKeyId,
                now,
                bundle.kyberPreKeyPair,
                dec.decode(bundle.section.kyberPreKeySignature),
            )
            // One-time prekey ids come from list position, starting at 1, so three pairs become
            // ids 1, 2 and 3. Reordering the bundle list changes the ids, and an empty list stores
            // no prekeys.
            val prekeyList = bundle.preKeyPairs.mapIndexed { idx, kp ->
                enc.encodeToString(PreKeyRecord(idx + 1, kp).serialize())
            }

            return PersistedSession(
                userId = userId,
                deviceId = deviceId,
                sessionToken = sessionToken,
                deviceName = deviceName,
                registrationId = bundle.registrationId,
                identityKeyRecordB64 = enc.encodeToString(identityKeyPairRecord.serialize()),
                signedPreKeyRecordB64 = enc.encodeToString(signedPreKey.serialize()),
                kyberPreKeyRecordB64 = enc.encodeToString(kyberPreKey.serialize()),
                preKeyRecordsB64 = prekeyList,
                serverBaseUrl = serverBaseUrl,
            )
        }
    }
}
