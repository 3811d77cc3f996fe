/*
 * Runs two or three accounts, each with its own DesktopSecureDb, protocol store and crypto engine,
 * through sessions, ciphertext tampering and replay, sealed sender, group messages and key
 * rotation. An Account opens its db, then builds the store over it and the engine over the store,
 * and enables sealed sender with an ApiClient whose HTTP calls are answered in-process from a
 * shared trust root and server certificate. reopen closes and rebuilds all three from the same
 * file, which shows what survives a restart. Every account is registered for closing after each
 * test.
 */
package com.cyvofen.govchat.desktop.signal

import com.cyvofen.govchat.data.remote.model.PublicKeysBundle
import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.net.ApiClient
import com.cyvofen.govchat.desktop.provisioning.BundleGenerator
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.google.gson.Gson
import java.nio.file.Path
import java.util.Base64
import java.util.Optional
import java.util.UUID
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.signal.libsignal.metadata.certificate.ServerCertificate
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.SealedSenderMultiRecipientMessage
import org.signal.libsignal.protocol.ecc.ECKeyPair

/** Two or three accounts, each with its own DesktopSecureDb, talking through the real engine. */
class DesktopSignalTest {
    @TempDir lateinit var dir: Path

    private val gson = Gson()
    /**
     * The trust root signs the server certificate, which in turn signs every sender certificate
     * issued by api().
     */
    private val trustRoot = ECKeyPair.generate()
    private val serverKey = ECKeyPair.generate()
    private val serverCert = ServerCertificate(trustRoot.privateKey, 1, serverKey.publicKey)
    /**
     * Filled by each Account's init and closed after each test.
     */
    private val opened = mutableListOf<Account>()

    /** An account: seeded like a linked device, reopened like an app restart. */
    inner class Account(val deviceId: Int = 1) {
        val userId = UUID.randomUUID().toString()
        // A fresh identity key pair per account, with a generated prekey bundle, seeds the session
        // as a linked device would.
        private val session = IdentityKeyPair.generate().let { id ->
            PersistedSession.fromParts(
                userId, deviceId, "tok", "test",
                BundleGenerator.generate(id.publicKey.serialize(), id.privateKey.serialize()),
            )
        }
        lateinit var db: DesktopSecureDb
        lateinit var store: DesktopSignalProtocolStore
        lateinit var engine: DesktopCryptoEngine

        init { open(); opened += this }

        // The order matters: the store needs the open db, the engine needs the store, and
        // initSealedSender calls api(), whose certificate reads the store's identity key.
        fun open() {
            db = DesktopSecureDb.open(dir.resolve("$userId.db").toString(), "pw")
            store = DesktopSignalProtocolStore.open(db, session)
            engine = DesktopCryptoEngine(store, deviceId)
            engine.enableSealedSender(userId, api())
            engine.initSealedSender()
        }

        // Closes the db before reopening the same file, so the engine rebuilds only from what was
        // persisted.
        fun reopen() { db.close(); open() }

        /** The bundle as it travels: through the DTO's JSON wire names. */
        fun publishedBundle(): PublicKeysBundle =
            gson.fromJson(gson.toJson(engine.getMyPublicKeys()), PublicKeysBundle::class.java)

        /** The two endpoints the sealed sender calls, answered in-process (no socket). */
        private fun api(): ApiClient {
            // Answers every request without calling proceed: the trust-root path gets the root
            // key, and any other path gets a fresh sender certificate.
            val http = OkHttpClient.Builder().addInterceptor { chain ->
                val body = when (chain.request().url.encodedPath) {
                    "/v1/sealed-sender/trust-root" ->
                        mapOf("trustRootPublicKey" to b64(trustRoot.publicKey.serialize()))
                    else -> mapOf("certificate" to b64(serverCert.issue(
                        serverKey.privateKey, userId, Optional.empty(), deviceId,
                        store.identityKeyPair.publicKey.publicKey,
                        System.currentTimeMillis() + 86_400_000L,
                    ).serialized))
                }
                Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                    .code(200).message("OK").body(gson.toJson(body).toResponseBody()).build()
            }.build()
            // The base URL is never reached, because the interceptor answers every call.
            return ApiClient("http://signal.test", "tok", http)
        }
    }

    @AfterEach
    fun close() = opened.forEach { it.db.close() }

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    /** Alice builds a session from Bob's published bundle; both then talk. */
    private fun pair(alice: Account, bob: Account) =
        assertTrue(alice.engine.processRemoteBundle(bob.userId, bob.publishedBundle()))

    @Test
    fun `session from the published bundle, then messages both ways`() {
        // Bob uses device 2, so the encrypt and decrypt calls below must name the matching device
        // ids.
        val alice = Account(); val bob = Account(2)
        pair(alice, bob)
        val first = assertNotNull(alice.engine.chiffrer(bob.userId, 2, "salut".toByteArray()))
        assertNotNull(first.cleDeRatchet)
        assertEquals("salut", String(assertNotNull(bob.engine.decrypt(alice.userId, 1, first.octets))))
        val back = assertNotNull(bob.engine.chiffrer(alice.userId, 1, "bonjour".toByteArray()))
        assertEquals("bonjour", String(assertNotNull(alice.engine.decrypt(bob.userId, 2, back.octets))))
        // Alice's own fingerprint must match the one Bob now holds for her.
        assertEquals(alice.engine.myIdentityFingerprint(), bob.engine.contactIdentityFingerprint(alice.userId))
    }

    @Test
    fun `a changed ciphertext is refused, a redelivered one is reported as a duplicate`() {
        val alice = Account(); val bob = Account()
        pair(alice, bob)
        val ct = assertNotNull(alice.engine.encrypt(bob.userId, 1, "un".toByteArray()))
        var doublons = 0
        // Changes the byte 12 from the end, so the altered copy is refused without being counted
        // as a duplicate.
        val changed = ct.copyOf().also { it[it.size - 12] = (it[it.size - 12] + 1).toByte() }
        assertNull(bob.engine.decrypt(alice.userId, 1, changed) { doublons++ })
        assertEquals(0, doublons)
        assertEquals("un", String(assertNotNull(bob.engine.decrypt(alice.userId, 1, ct) { doublons++ })))
        // The untouched ciphertext decrypts once; given a second time it returns null and calls
        // the duplicate callback exactly once.
        assertNull(bob.engine.decrypt(alice.userId, 1, ct) { doublons++ })
        assertEquals(1, doublons)
    }

    @Test
    fun `sealed sender message validated against the trust root`() {
        val alice = Account(); val bob = Account(3)
        pair(alice, bob)
        assertTrue(alice.engine.isSealedSenderAvailable())
        val sealed = assertNotNull(alice.engine.sceller(bob.userId, 3, "scellé".toByteArray()))
        val r = assertIs<DesktopSealedSender.UnsealResult.Ok>(bob.engine.unseal(sealed.octets))
        assertEquals(alice.userId to 1, r.senderId to r.deviceId)
        assertEquals("scellé", String(r.plaintext))
        // A replayed sealed message is a DecryptFailed marked as a duplicate, not a plain failure.
        val again = assertIs<DesktopSealedSender.UnsealResult.DecryptFailed>(bob.engine.unseal(sealed.octets))
        assertTrue(again.duplicate)
        val changed = sealed.octets.copyOf().also { it[it.size - 5] = (it[it.size - 5] + 1).toByte() }
        assertFalse(bob.engine.unseal(changed) is DesktopSealedSender.UnsealResult.Ok)
    }

    @Test
    fun `group message through multiRecipientEncrypt, split per recipient, also after reopening`() {
        val alice = Account(); val bob = Account(2); val carol = Account(3)
        val groupId = UUID.randomUUID().toString()
        pair(alice, bob); pair(alice, carol)
        val skd = alice.engine.createGroupSenderKey(groupId, alice.userId)
        // Bob and Carol each take Alice's sender key distribution for device 1 before any group
        // message.
        for (m in listOf(bob, carol)) assertTrue(m.engine.processDistributionMessage(alice.userId, 1, skd))

        fun sendAndCheck(text: String) {
            val skm = assertNotNull(alice.engine.encryptGroup(groupId, alice.userId, text.toByteArray()))
            val mrm = assertNotNull(alice.engine.multiRecipientEncryptGroup(
                groupId, skm, listOf(bob.userId to 2, carol.userId to 3)))
            // The server's split: one single-recipient message each, sent as (key material, rest).
            val parsed = SealedSenderMultiRecipientMessage.parse(mrm)
            // One entry per recipient named in the multi-recipient message.
            assertEquals(2, parsed.recipients.size)
            for (m in listOf(bob, carol)) {
                val recipient = parsed.recipients.entries.single { it.key.rawUUID.toString() == m.userId }.value
                val single = parsed.messageForRecipient(recipient)
                // Each per-recipient message must start with the byte 0x22 before it is split.
                assertEquals(0x22.toByte(), single[0])
                val r = assertIs<DesktopSealedSender.MrmResult.Ok>(m.engine.decryptMrmGroup(
                    single.copyOfRange(1, 49), single.copyOfRange(49, single.size)))
                assertEquals(listOf(alice.userId, groupId, text), listOf(r.senderId, r.groupId, String(r.plaintext)))
            }
        }
        sendAndCheck("avant")
        // Restart of every member: identities, sessions and sender keys come back from the db.
        listOf(alice, bob, carol).forEach { it.reopen() }
        assertTrue(alice.engine.hasGroupSenderKey(groupId, alice.userId))
        sendAndCheck("après")
    }

    @Test
    fun `a bundle fetched before a key rotation still opens a session after a restart`() {
        val alice = Account(); val bob = Account()
        val oldBundle = bob.publishedBundle()
        var uploaded = false
        // The upload callback accepts by returning true; it records whether the new signed prekey
        // id differs from the old one while the identity key stays the same.
        assertTrue(bob.engine.rotateSignedPreKey { req ->
            uploaded = req.signedPreKeyId != oldBundle.signedPreKeyId && req.identityKey == oldBundle.identityKey
            true
        })
        assertTrue(uploaded)
        // After the restart the superseded signed prekey must come from the db, because Alice
        // builds her session from the bundle fetched before the rotation.
        bob.reopen()
        assertTrue(alice.engine.processRemoteBundle(bob.userId, oldBundle))
        val ct = assertNotNull(alice.engine.encrypt(bob.userId, 1, "archivée".toByteArray()))
        assertContentEquals("archivée".toByteArray(), bob.engine.decrypt(alice.userId, 1, ct))
    }
}
