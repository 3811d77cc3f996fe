/*
 * Keeps the Signal protocol state of a single desktop identity in libsignal's in-memory store and
 * mirrors each change into a key-value DAO under string keys, so that state survives restarts. The
 * open factory seeds the DAO from a provisioning session on first run, builds the store from the
 * stored identity and registration id, and then calls restore to reload pre-keys, archived signed
 * and Kyber keys, sender keys, sessions and pinned contact identities into memory. Overrides of
 * saveIdentity, removePreKey and storeSenderKey write through to the DAO, while sessions are
 * written only when persistSession is called. Rotated signed and Kyber keys follow a two-step
 * order: persistNewKeysBeforeUpload before the network upload, then promoteKeysAfterUpload once it
 * succeeds.
 */
package com.cyvofen.govchat.desktop.signal

import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore
import java.nio.ByteBuffer
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * `SignalProtocolStore` for the desktop client — one identity, kept in memory
 * and persisted through [SignalKvDao] so sessions, pre-keys and sender keys
 * survive an app restart.
 *
 * Persistence scope:
 *  - identity → [saveIdentity] / [saveContactIdentity]
 *  - sessions → the explicit [persistSession] hook
 *  - pre-keys → [removePreKey], [storeAndPersistPreKey], plus the
 *    [persistNewKeysBeforeUpload]/[promoteKeysAfterUpload] pair for rotated
 *    signed/Kyber keys
 *  - sender keys → [storeSenderKey]
 */
class DesktopSignalProtocolStore private constructor(
    identityKeyPair: IdentityKeyPair,
    registrationId: Int,
    private val dao: SignalKvDao,
) : InMemorySignalProtocolStore(identityKeyPair, registrationId) {

    /**
     * Registry of (userId, deviceId) pairs with a persisted session —
     * populated by [persistSession] and [restore], and used by
     * [removeDeviceSession] and [saveIdentity].
     */
    val sessionAddresses: ConcurrentHashMap<Pair<String, Int>, SignalProtocolAddress> =
        ConcurrentHashMap()

    /**
     * Fired when [saveIdentity] receives an identity key for a contact that
     * differs from the one previously stored for that contact.
     */
    var onIdentityChanged: ((userId: String, deviceId: Int) -> Unit)? = null

    /**
     * Both ids stay 0 until restore finds a stored current key or promoteKeysAfterUpload sets one.
     * restore passes them to the archives' purge and skips them when reloading archived keys.
     */
    var currentSignedPreKeyId: Int = 0
        private set
    var currentKyberPreKeyId: Int = 0
        private set

    /**
     * Each archive is built when the store is constructed, so it is ready before open calls
     * restore. Its load, save, delete and id-listing callbacks all go through the same DAO.
     */
    private val spkArchive = PreKeyArchive(
        entryLabel  = "spk",
        load        = SpkArchiveLoadBytes(dao),
        persist     = SpkArchiveSaveBytes(dao),
        delete      = SpkArchiveDelete(dao),
        listIds     = SpkArchiveListArchivedPreKeyIds(dao),
    )
    private val kyberArchive = PreKeyArchive(
        entryLabel  = "kyber",
        load        = KyberArchiveLoadBytes(dao),
        persist     = KyberArchiveSaveBytes(dao),
        delete      = KyberArchiveDelete(dao),
        listIds     = KyberArchiveListArchivedPreKeyIds(dao),
    )

    /**
     * Always trusts identity keys in the RECEIVING direction; other
     * directions defer to the in-memory store's check.
     */
    override fun isTrustedIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
        direction: IdentityKeyStore.Direction,
    ): Boolean {
        // A RECEIVING check returns true before the in-memory store is consulted, so incoming
        // messages are never refused on identity grounds.
        if (direction == IdentityKeyStore.Direction.RECEIVING) return true
        return super.isTrustedIdentity(address, identityKey, direction)
    }

    /**
     * Saves the incoming key. The contact's stored identity is written when
     * none was known or when it changed; on a change, sessions of the
     * contact's other devices are removed and [onIdentityChanged] is fired.
     */
    override fun saveIdentity(
        address: SignalProtocolAddress,
        identityKey: IdentityKey,
    ): IdentityKeyStore.IdentityChange {
        // The persisted key is read before super.saveIdentity runs, so the comparison is against
        // the old pin. On first contact existingKey is null, which leaves keyChanged false: the
        // key is written, but no sessions are dropped and no callback fires.
        val userId      = address.name
        val existingKey = contactIdentitySerialized(userId)
        val incomingKey = identityKey.serialize()
        val keyChanged  = existingKey != null && !existingKey.contentEquals(incomingKey)

        // The in-memory identity store is updated on every call, whether or not the persisted pin
        // changes.
        val result = super.saveIdentity(address, identityKey)

        if (existingKey == null || keyChanged) {
            saveContactIdentity(address.name, incomingKey)
        }

        if (keyChanged) {
            // Drop the sessions of this contact's other devices.
            sessionAddresses.keys
                .filter { it.first == address.name && it.second != address.deviceId }
                .forEach { removeDeviceSession(it.first, it.second) }
            onIdentityChanged?.invoke(address.name, address.deviceId)
        }

        return result
    }

    /** Removes the pre-key from memory, then deletes its persisted record. */
    override fun removePreKey(preKeyId: Int) {
        super.removePreKey(preKeyId)
        // The DAO key has the same shape that seed and storeAndPersistPreKey write, so it deletes
        // exactly the record those methods stored.
        dao.delete("preKey_$preKeyId")
    }

    /** Stores the sender key in memory and persists it immediately. */
    override fun storeSenderKey(
        sender: SignalProtocolAddress,
        distributionId: UUID,
        record: SenderKeyRecord,
    ) {
        super.storeSenderKey(sender, distributionId, record)
        val serialized = record.serialize()
        // The key joins distributionId, sender name and device id with underscores, and restore
        // splits it back on '_'. For example, sender name alice with device 2 and distribution id
        // D gives senderKey_D_alice_2.
        dao.saveBytes("senderKey_${distributionId}_${sender.name}_${sender.deviceId}", serialized)
    }

    /**
     * This checks only the persisted record, not libsignal's in-memory sender-key map.
     */
    fun hasSenderKey(sender: SignalProtocolAddress, distributionId: UUID): Boolean =
        dao.exists("senderKey_${distributionId}_${sender.name}_${sender.deviceId}")

    /** Persist [address]'s current Double Ratchet session state, if one exists. */
    fun persistSession(address: SignalProtocolAddress) {
        // When loadSession yields null, nothing is written and the address is not registered.
        val record = loadSession(address) ?: return
        dao.saveBytes("session_${address.name}_${address.deviceId}", record.serialize())
        // Registering the address is what allows saveIdentity to find this device later when the
        // contact's key changes.
        sessionAddresses[address.name to address.deviceId] = address
    }

    /** Delete a device's session from memory and from the persistent store. */
    fun removeDeviceSession(userId: String, deviceId: Int) {
        // If the device was never registered, a fresh address is built, so the in-memory session
        // and the DAO row are still deleted.
        val address = sessionAddresses.remove(userId to deviceId)
            ?: SignalProtocolAddress(userId, deviceId)
        deleteSession(address)
        dao.delete("session_${userId}_$deviceId")
    }

    /** Store and immediately persist a pre-key record. */
    fun storeAndPersistPreKey(record: PreKeyRecord) {
        storePreKey(record.id, record)
        // The id used in the DAO key comes from the record itself, which matches the key that
        // removePreKey deletes.
        dao.saveBytes("preKey_${record.id}", record.serialize())
    }

    /** Archive new signed/Kyber prekeys before upload so decrypt of in-flight msgs always works. */
    fun persistNewKeysBeforeUpload(spk: SignedPreKeyRecord, kyber: KyberPreKeyRecord, now: Long) {
        // The keys go into memory and into the archives, but the current ids and the
        // "signedPreKey"/"kyberPreKey" slots are left alone. Messages aimed at the new keys can
        // therefore be decrypted, even after a restart, before promotion happens.
        storeSignedPreKey(spk.id, spk)
        storeKyberPreKey(kyber.id, kyber)
        spkArchive.archive(spk.id, spk.serialize(), now)
        kyberArchive.archive(kyber.id, kyber.serialize(), now)
    }

    /**
     * Promote freshly generated keys to the "current" slot after a successful
     * network upload. The old "current" keys are demoted to the archive pool.
     */
    fun promoteKeysAfterUpload(spk: SignedPreKeyRecord, kyber: KyberPreKeyRecord, now: Long) {
        // The old current record is read from the DAO before it is overwritten, and it is archived
        // under the id parsed from its own bytes. runCatching keeps bytes that cannot be parsed
        // from stopping the promotion.
        dao.loadBytes("signedPreKey")?.let { oldSpkBytes ->
            runCatching { spkArchive.archive(SignedPreKeyRecord(oldSpkBytes).id, oldSpkBytes, now) }
        }
        currentSignedPreKeyId = spk.id
        dao.saveBytes("signedPreKey", spk.serialize())
        // The timestamp is written as an 8-byte big-endian long, which is the layout bytesToLong
        // expects when restore migrates legacy entries.
        dao.saveBytes("signedPreKey_created_at", longToBytes(now))

        dao.loadBytes("kyberPreKey")?.let { oldKyBytes ->
            runCatching { kyberArchive.archive(KyberPreKeyRecord(oldKyBytes).id, oldKyBytes, now) }
        }
        currentKyberPreKeyId = kyber.id
        dao.saveBytes("kyberPreKey", kyber.serialize())
        dao.saveBytes("kyberPreKey_created_at", longToBytes(now))
    }

    /**
     * ByteBuffer uses big-endian order by default, so 1000 is encoded as seven zero bytes followed
     * by 0x03, 0xE8.
     */
    private fun longToBytes(v: Long): ByteArray = ByteBuffer.allocate(8).putLong(v).array()

    /**
     * This reads the first 8 bytes. A shorter array throws, and in restore that exception is
     * caught by the surrounding runCatching.
     */
    private fun bytesToLong(b: ByteArray): Long = ByteBuffer.wrap(b).long

    /** Persist a contact's identity key. */
    fun saveContactIdentity(userId: String, identitySerialized: ByteArray) {
        dao.saveBytes("contact_identity_$userId", identitySerialized)
    }

    fun contactIdentitySerialized(userId: String): ByteArray? =
        dao.loadBytes("contact_identity_$userId")

    /** Store the sealed-sender trust root. */
    fun saveSealedTrustRoot(bytes: ByteArray) {
        dao.saveBytes("sealed_trust_root", bytes)
    }

    /** Returns the sealed-sender trust root, or null if none is stored. */
    fun loadSealedTrustRoot(): ByteArray? =
        dao.loadBytes("sealed_trust_root")

    /** Rebuild the in-memory caches Signal reads from, from the persistent store. */
    private fun restore() {
        // The current keys are loaded first so that the current ids are set before the archives
        // are purged and reloaded below.
        val signedPreKeyBytes = loadBytes("signedPreKey")
        if (signedPreKeyBytes != null) {
            val record = SignedPreKeyRecord(signedPreKeyBytes)
            currentSignedPreKeyId = record.id
            storeSignedPreKey(record.id, record)
        }
        val kyberBytes = loadBytes("kyberPreKey")
        if (kyberBytes != null) {
            val record = KyberPreKeyRecord(kyberBytes)
            currentKyberPreKeyId = record.id
            storeKyberPreKey(record.id, record)
        }

        // One-time migration: demote any legacy single-slot "_previous" entries
        // into the pool so they are not silently dropped on upgrade.
        val nowMs = System.currentTimeMillis()
        // If the old timestamp is missing, the migrated key is dated now. The legacy entries are
        // deleted whether or not archiving succeeded, so the migration runs at most once.
        loadBytes("signedPreKey_previous")?.let { prevBytes ->
            runCatching {
                val createdMs = dao.loadBytes("signedPreKey_previous_created_at")?.let { bytesToLong(it) } ?: nowMs
                spkArchive.archive(SignedPreKeyRecord(prevBytes).id, prevBytes, createdMs)
            }
            dao.delete("signedPreKey_previous"); dao.delete("signedPreKey_previous_created_at")
        }
        loadBytes("kyberPreKey_previous")?.let { prevBytes ->
            runCatching {
                val createdMs = dao.loadBytes("kyberPreKey_previous_created_at")?.let { bytesToLong(it) } ?: nowMs
                kyberArchive.archive(KyberPreKeyRecord(prevBytes).id, prevBytes, createdMs)
            }
            dao.delete("kyberPreKey_previous"); dao.delete("kyberPreKey_previous_created_at")
        }

        // Purge expired archived keys, then restore the remainder into libsignal's
        // in-memory store so they can still decrypt any in-flight messages.
        spkArchive.purgeExpired(currentSignedPreKeyId)
        // The current key is skipped because it is already stored above. Each archived entry is
        // parsed separately, so one bad record does not stop the rest from loading.
        spkArchive.loadAll().forEach { (id, bytes) ->
            if (id != currentSignedPreKeyId) runCatching { storeSignedPreKey(id, SignedPreKeyRecord(bytes)) }
        }
        kyberArchive.purgeExpired(currentKyberPreKeyId)
        kyberArchive.loadAll().forEach { (id, bytes) ->
            if (id != currentKyberPreKeyId) runCatching { storeKyberPreKey(id, KyberPreKeyRecord(bytes)) }
        }

        // Unlike the archived keys, these records are parsed without runCatching, so a malformed
        // pre-key aborts restore and, with it, open.
        dao.allPreKeys().values.forEach { bytes ->
            val record = PreKeyRecord(bytes)
            storePreKey(record.id, record)
        }

        dao.allSenderKeys().forEach { (key, bytes) ->
            // key = "senderKey_${distributionId}_${userId}_${deviceId}" — see storeSenderKey.
            val parts = key.removePrefix("senderKey_").split("_")
            if (parts.size < 3) return@forEach
            val distributionId = runCatching { UUID.fromString(parts[0]) }.getOrNull() ?: return@forEach
            val deviceId = parts[2].toIntOrNull() ?: return@forEach
            runCatching {
                // Calling super skips this class's override, which would write the same bytes back
                // to the DAO.
                super.storeSenderKey(SignalProtocolAddress(parts[1], deviceId), distributionId, SenderKeyRecord(bytes))
            }
        }

        dao.allSessions().forEach { (key, bytes) ->
            // key = "session_${userId}_${deviceId}" — see persistSession. A userId
            // containing '_' would mis-split here.
            val parts = key.removePrefix("session_").split("_")
            if (parts.size < 2) return@forEach
            // For example, session_alice_3 splits into [alice, 3], giving address alice with
            // device 3.
            val deviceId = parts[1].toIntOrNull() ?: return@forEach
            val address = SignalProtocolAddress(parts[0], deviceId)
            storeSession(address, SessionRecord(bytes))
            sessionAddresses[parts[0] to deviceId] = address
            // The contact's pinned identity goes back into libsignal's identity store too:
            // multiRecipientEncrypt needs it for every recipient.
            contactIdentitySerialized(parts[0])?.let { super.saveIdentity(address, IdentityKey(it, 0)) }
        }
    }

    private fun loadBytes(key: String): ByteArray? = dao.loadBytes(key)

    companion object {
        // Seeding happens only when no identity row exists, so later opens never overwrite keys
        // that were stored earlier.
        fun open(db: DesktopSecureDb, bootstrap: PersistedSession): DesktopSignalProtocolStore {
            val dao = SignalKvDao(db)
            if (!dao.exists("identity")) {
                seed(dao, bootstrap)
            }
            // Missing keys at this point mean DB corruption or a partial seed.
            val identityKeyPair = IdentityKeyPair(
                checkNotNull(dao.loadBytes("identity")) { "identity missing after seed" },
            )
            // The registration id is stored as 4 big-endian bytes, written by intToBytes in seed.
            val registrationId = bytesToInt(
                checkNotNull(dao.loadBytes("regId")) { "regId missing after seed" },
            )
            val store = DesktopSignalProtocolStore(identityKeyPair, registrationId, dao)
            // restore must run before the store is returned, because libsignal reads only the
            // in-memory maps that it fills.
            store.restore()
            return store
        }

        private fun seed(dao: SignalKvDao, session: PersistedSession) {
            // Base64 decoding throws IllegalArgumentException on malformed input.
            val decoder = Base64.getDecoder()
            dao.saveBytes("identity", decoder.decode(session.identityKeyRecordB64))
            dao.saveBytes("regId", intToBytes(session.registrationId))
            dao.saveBytes("signedPreKey", decoder.decode(session.signedPreKeyRecordB64))
            dao.saveBytes("kyberPreKey", decoder.decode(session.kyberPreKeyRecordB64))
            // Each one-time pre-key is parsed only to get its id, then stored as the original
            // decoded bytes under preKey_<id>.
            session.preKeyRecordsB64.forEach { b64 ->
                val bytes = decoder.decode(b64)
                val record = PreKeyRecord(bytes)
                dao.saveBytes("preKey_${record.id}", bytes)
            }
        }

        private fun intToBytes(value: Int): ByteArray =
            ByteBuffer.allocate(Int.SIZE_BYTES).putInt(value).array()

        private fun bytesToInt(bytes: ByteArray): Int = ByteBuffer.wrap(bytes).int
    }
}
