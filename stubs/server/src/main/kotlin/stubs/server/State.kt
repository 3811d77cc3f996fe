// Stand-in for the real GovChat server, which cannot be had: the in-memory state and the work
// behind every endpoint and WebSocket frame that StubServer.kt routes (see the list there).
// One lock (this object) guards everything; frames go out through each socket's own queue.
package stubs.server

import com.cyvofen.govchat.data.remote.model.AdhocCallAddRequest
import com.cyvofen.govchat.data.remote.model.AdhocCallInfoDTO
import com.cyvofen.govchat.data.remote.model.AdhocCallInviteRequest
import com.cyvofen.govchat.data.remote.model.AuthResponse
import com.cyvofen.govchat.data.remote.model.DeviceIdsResponse
import com.cyvofen.govchat.data.remote.model.DeviceInfo
import com.cyvofen.govchat.data.remote.model.GroupCallInfoDTO
import com.cyvofen.govchat.data.remote.model.GroupInfoDTO
import com.cyvofen.govchat.data.remote.model.GroupMemberDTO
import com.cyvofen.govchat.data.remote.model.IceServerDTO
import com.cyvofen.govchat.data.remote.model.IceServersResponse
import com.cyvofen.govchat.data.remote.model.InviteInfo
import com.cyvofen.govchat.data.remote.model.InviteResponse
import com.cyvofen.govchat.data.remote.model.LinkDeviceRequest
import com.cyvofen.govchat.data.remote.model.LinkDeviceResponse
import com.cyvofen.govchat.data.remote.model.MismatchedDevicesResponse
import com.cyvofen.govchat.data.remote.model.MultiDeviceMessageRequest
import com.cyvofen.govchat.data.remote.model.ProvisioningCiphertextRequest
import com.cyvofen.govchat.data.remote.model.ProvisioningCodeResponse
import com.cyvofen.govchat.data.remote.model.PublicKeysBundle
import com.cyvofen.govchat.data.remote.model.RefreshTokenResponse
import com.cyvofen.govchat.data.remote.model.RegisterRequest
import com.cyvofen.govchat.data.remote.model.ServerInfoDTO
import com.cyvofen.govchat.data.remote.model.StaleDevicesResponse
import com.cyvofen.govchat.data.remote.model.UpdateDisplayNameRequest
import com.cyvofen.govchat.data.remote.model.UpdateDisplayNameResponse
import com.cyvofen.govchat.data.remote.model.UploadKeysRequest
import com.cyvofen.govchat.data.remote.model.UploadSignedPreKeyRequest
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.Optional
import java.util.TreeMap
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.channels.Channel
import org.signal.libsignal.metadata.certificate.ServerCertificate
import org.signal.libsignal.protocol.SealedSenderMultiRecipientMessage
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey

val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
fun now() = System.currentTimeMillis()
private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()
private val random = SecureRandom()
private fun randomToken(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })
private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
private fun newId() = UUID.randomUUID().toString()

/** An HTTP answer: status, body, content type; [bytes] replaces [body] for downloads. */
class Reply(val status: Int, val body: String = "{}", val type: String = "application/json", val bytes: ByteArray? = null)
internal fun ok(o: Any? = null) = Reply(200, if (o == null) "{}" else gson.toJson(o))
internal fun err(status: Int, msg: String) = Reply(status, gson.toJson(mapOf("error" to msg)))

/** What a handler gets from the request: body bytes, path and query parameters, Authorization. */
class Req(val bytes: ByteArray, private val params: Map<String, String?>, val authz: String?) {
    val text get() = bytes.decodeToString()
    fun p(name: String): String = params[name] ?: throw IllegalArgumentException("missing $name")
    fun q(name: String): String? = params[name]
    inline fun <reified T> json(): T = gson.fromJson(text, T::class.java) ?: throw IllegalArgumentException("empty body")
    fun obj(): JsonObject = json<JsonObject>()
}

/** ACKED frames stay queued until ACK_DELIVERED; ONCE frames are kept only until sent; LIVE frames go to open sockets only. */
enum class Kind { ACKED, ONCE, LIVE }

class Pending(val id: String?, val json: String, val kind: Kind, val from: String?, val receipt: Boolean, val expiresAt: Long) {
    var sentAt = 0L
}

/** One open WebSocket; [close] ends it from the server side. */
class Conn(val out: Channel<String>, val close: () -> Unit) {
    var registered = false
    fun send(text: String) { out.trySend(text) }
}

data class SignedKey(val id: Int, val pub: String, val sig: String)

class Device(val userId: String, val id: Int, var registrationId: Int, val name: String, val platform: String) {
    val createdAt = now()
    var lastSeenAt = createdAt
    var signed: SignedKey? = null
    var kyber: SignedKey? = null
    val preKeys = LinkedHashMap<Int, String>()
    var replenishAsked = false
    val queue = ArrayList<Pending>()
    val conns = LinkedHashSet<Conn>()
    /** Devices of each user this device was told of (key fetches, sends): only others count as missing. */
    val knows = HashMap<String, MutableSet<Int>>()
    fun info() = DeviceInfo(id, registrationId, name, platform, iso(createdAt), iso(lastSeenAt))
}

class Account(val id: String, val pseudonym: String, val passwordHash: String, var displayName: String, var identityKey: String?) {
    val devices = TreeMap<Int, Device>()
    val blocked = HashSet<String>()
    private var nextDevice = 1
    fun newDevice(regId: Int, name: String, platform: String) = Device(id, nextDevice++, regId, name, platform).also { devices[it.id] = it }
    val online get() = devices.values.any { it.conns.any { c -> c.registered } }
}

class Group(val id: String, var name: String, val description: String, val avatarUrl: String, var callPolicy: String) {
    val createdAt = now()
    val roles = LinkedHashMap<String, String>()
    val ownerId get() = roles.entries.firstOrNull { it.value == "owner" }?.key ?: ""
}

/** A call room: a group call (keyed by group id) or an ad-hoc call (keyed by adhocId). */
class Room(val id: String, val group: Group?, val isVideo: Boolean, val initiatorId: String) {
    val roomName = (if (group != null) "group-" else "adhoc-") + id
    val callId = newId()
    val startedAt = now()
    val participants = LinkedHashSet<String>()
    val invited = LinkedHashSet<String>()
    val coupes = HashSet<String>()
    var initiatorRevoked = false
}

class P2pCall(val callId: String, val initiator: String, val recipient: String, val isVideo: Boolean) {
    var connectedAt = 0L
    var calleeDevice = 0
}

class Prov(val publicKey: ByteArray) {
    val createdAt = now()
    var ciphertext: String? = null
    var delivered = false
    var conn: Conn? = null
}

class Session(val userId: String, val deviceId: Int, val expiresAt: Long)
class LinkToken(val userId: String, val expiresAt: Long)
class Invite(val creatorId: String, val maxUses: Int, val expiresAt: Long) { var uses = 0 }

class State(private val cfg: StubServer) {
    val accounts = LinkedHashMap<String, Account>()
    private val sessions = HashMap<String, Session>()
    private val linking = HashMap<String, LinkToken>()
    private val provs = HashMap<String, Prov>()
    private val blobs = HashMap<String, ByteArray>()
    private val groups = LinkedHashMap<String, Group>()
    private val invites = HashMap<String, Invite>()
    private val rooms = HashMap<String, Room>()
    private val calls = HashMap<Set<String>, P2pCall>()

    // Sealed sender: a trust root, and a server certificate it signs, which signs sender certificates.
    private val trustRoot = ECKeyPair.generate()
    private val serverKey = ECKeyPair.generate()
    private val serverCert = ServerCertificate(trustRoot.privateKey, 1, serverKey.publicKey)

    // ── Sessions and accounts ────────────────────────────────────────────────

    fun device(authz: String?, allowExpired: Boolean = false): Device? {
        if (authz == null || !authz.startsWith("Bearer ")) return null
        val s = sessions[authz.removePrefix("Bearer ")] ?: return null
        if (!allowExpired && s.expiresAt < now()) return null
        return accounts[s.userId]?.devices?.get(s.deviceId)?.also { it.lastSeenAt = now() }
    }

    private fun issueToken(d: Device): String =
        randomToken().also { sessions[it] = Session(d.userId, d.id, now() + cfg.tokenTtlMs) }

    fun register(r: Req): Reply {
        val req = r.json<RegisterRequest>()
        val pseudo = req.pseudonym.trim()
        if (pseudo.isEmpty()) return err(400, "pseudonym required")
        val b: PublicKeysBundle? = req.preKeyBundle
        // The same pseudonym and password again: the phone app reinstalled re-registers the account
        // with a new identity key; every device of the old install is dropped.
        val again = accounts.values.firstOrNull { it.pseudonym.equals(pseudo, true) && it.passwordHash == req.passwordHash }
        if (again != null && b != null) {
            again.devices.values.forEach { dev -> dev.conns.toList().forEach { it.close() } }
            again.devices.clear()
            sessions.values.removeIf { it.userId == again.id }
            again.identityKey = b.identityKey
        } else if (accounts.values.any { it.pseudonym.equals(pseudo, true) || it.displayName.equals(pseudo, true) }) return err(409, "pseudonym taken")
        val acc = again ?: Account(newId(), pseudo, req.passwordHash, pseudo, b?.identityKey)
        val d = acc.newDevice(b?.registrationId ?: 0, req.deviceName ?: "phone", "mobile")
        if (b != null) {
            d.signed = SignedKey(b.signedPreKeyId, b.signedPreKeyPublic, b.signedPreKeySignature)
            d.kyber = SignedKey(b.kyberPreKeyId, b.kyberPreKeyPublic, b.kyberPreKeySignature)
            if (b.preKeyId > 0 && !b.preKeyPublic.isNullOrEmpty()) d.preKeys[b.preKeyId] = b.preKeyPublic
        }
        accounts[acc.id] = acc
        return ok(AuthResponse("ok", acc.id, issueToken(d)))
    }

    fun refresh(r: Req): Reply {
        val d = device(r.authz, allowExpired = true) ?: return err(401, "unknown token")
        return ok(RefreshTokenResponse(issueToken(d), (cfg.tokenTtlMs / 1000).toString()))
    }

    fun user(d: Device, r: Req): Reply {
        val acc = accounts[r.p("id")] ?: return err(404, "no such user")
        return ok(mapOf("userId" to acc.id, "displayName" to acc.displayName))
    }

    fun profile(d: Device, r: Req): Reply {
        val name = r.json<UpdateDisplayNameRequest>().displayName.trim()
        if (name.isEmpty() || name.length > 64) return err(400, "invalid display name")
        if (accounts.values.any { it.id != d.userId && (it.displayName.equals(name, true) || it.pseudonym.equals(name, true)) }) {
            return err(409, "display name taken")
        }
        val acc = accounts.getValue(d.userId)
        acc.displayName = name
        broadcastStatus(acc)
        return ok(UpdateDisplayNameResponse(name))
    }

    fun deleteAccount(d: Device): Reply {
        val acc = accounts.remove(d.userId) ?: return err(404, "no such user")
        sessions.values.removeIf { it.userId == acc.id }
        linking.values.removeIf { it.userId == acc.id }
        for (g in groups.values.filter { acc.id in it.roles }) removeFromGroup(g, acc.id)
        for (room in rooms.values.filter { acc.id in it.participants || acc.id in it.invited }.toList()) leaveRoom(room, acc.id)
        for (dev in acc.devices.values) dev.conns.toList().forEach { it.close() }
        broadcastStatus(acc, online = false)
        return ok()
    }

    // ── Devices and linking ──────────────────────────────────────────────────

    fun devices(d: Device): Reply = ok(accounts.getValue(d.userId).devices.values.map { it.info() })

    fun deviceIds(d: Device, r: Req): Reply {
        val acc = accounts[r.p("userId")] ?: return err(404, "no such user")
        return ok(DeviceIdsResponse(acc.devices.keys.toList()))
    }

    fun linkingCode(d: Device): Reply {
        val exp = now() + LINK_TTL_MS
        val token = randomToken().also { linking[it] = LinkToken(d.userId, exp) }
        return ok(ProvisioningCodeResponse(token, exp))
    }

    fun link(r: Req): Reply {
        val token = r.authz?.takeIf { it.startsWith("Linking ") }?.removePrefix("Linking ") ?: return err(401, "no linking token")
        val req = r.json<LinkDeviceRequest>()
        val lt = linking.remove(token) ?: return err(403, "unknown or already used linking token")
        val acc = accounts[lt.userId]
        if (lt.expiresAt < now() || acc == null) return err(403, "linking token expired")
        val b = req.bundle
        if (acc.identityKey == null) acc.identityKey = b.identityKey
        else if (acc.identityKey != b.identityKey) return err(409, "identity key does not match the account")
        val d = acc.newDevice(req.registrationId, req.deviceName, req.platform)
        d.signed = SignedKey(b.signedPreKeyId, b.signedPreKeyPublic, b.signedPreKeySignature)
        d.kyber = SignedKey(b.kyberPreKeyId, b.kyberPreKeyPublic, b.kyberPreKeySignature)
        req.preKeys.forEach { d.preKeys[it.keyId] = it.publicKey }
        return Reply(201, gson.toJson(LinkDeviceResponse(d.id, acc.id, issueToken(d))))
    }

    fun provisioningAddress(r: Req): Reply {
        val key = Base64.getDecoder().decode(r.obj().get("ephemeralPublicKey").asString)
        if (key.size != 32) return err(400, "ephemeralPublicKey must be 32 bytes")
        val uuid = newId()
        provs[uuid] = Prov(key)
        return ok(mapOf("provisioningUuid" to uuid))
    }

    fun provisioningKnown(uuid: String) = provs[uuid]?.let { now() - it.createdAt < LINK_TTL_MS } ?: false

    fun provisioningPut(d: Device, r: Req): Reply {
        val p = provs[r.p("uuid")] ?: return err(404, "unknown provisioning address")
        if (now() - p.createdAt > LINK_TTL_MS) return err(410, "provisioning address expired")
        if (p.ciphertext != null) return err(409, "provisioning address already used")
        p.ciphertext = r.json<ProvisioningCiphertextRequest>().ciphertext
        return if (flushProvisioning(p)) ok() else Reply(202, "{}")
    }

    fun provisioningOpen(uuid: String, c: Conn): Boolean {
        val p = provs[uuid] ?: return false
        p.conn = c
        flushProvisioning(p)
        return true
    }

    fun provisioningClose(uuid: String, c: Conn) { provs[uuid]?.takeIf { it.conn === c }?.conn = null }

    private fun flushProvisioning(p: Prov): Boolean {
        val c = p.conn ?: return false
        val ct = p.ciphertext ?: return false
        if (!p.delivered) c.send(frame("PROVISIONING_CIPHERTEXT", "payload" to ct))
        p.delivered = true
        return true
    }

    // ── Keys and sealed sender ───────────────────────────────────────────────

    private fun bundle(acc: Account, d: Device, asker: Device): PublicKeysBundle? {
        val s = d.signed ?: return null
        val k = d.kyber ?: return null
        val identity = acc.identityKey ?: return null
        val pre = d.preKeys.entries.firstOrNull()?.let { it.key to it.value }
        pre?.let { d.preKeys.remove(it.first) }
        asker.knows.getOrPut(acc.id) { HashSet() } += d.id
        if (d.preKeys.size < REPLENISH_BELOW && !d.replenishAsked) {
            d.replenishAsked = true
            deliver(d, null, frame("REPLENISH_KEYS"), Kind.ONCE)
        }
        return PublicKeysBundle(d.registrationId, d.id, pre?.first ?: 0, pre?.second ?: "", s.id, s.pub, s.sig, identity, k.id, k.pub, k.sig)
    }

    fun keysAll(d: Device, r: Req): Reply {
        val acc = accounts[r.p("userId")] ?: return err(404, "no such user")
        return ok(acc.devices.values.mapNotNull { bundle(acc, it, d) })
    }

    fun keysOne(d: Device, r: Req): Reply {
        val acc = accounts[r.p("userId")] ?: return err(404, "no such user")
        val dev = acc.devices[r.p("deviceId").toInt()] ?: return err(404, "no such device")
        return bundle(acc, dev, d)?.let { ok(it) } ?: err(404, "no keys")
    }

    fun keysCount(d: Device): Reply = ok(mapOf("count" to d.preKeys.size))

    fun keysUpload(d: Device, r: Req): Reply {
        val req = r.json<UploadKeysRequest>()
        if (req.userId != d.userId) return err(403, "keys for another user")
        req.newPreKeys.forEach { d.preKeys[it.keyId] = it.publicKey }
        if (d.preKeys.size >= REPLENISH_BELOW) d.replenishAsked = false
        return ok()
    }

    fun keysSigned(d: Device, r: Req): Reply {
        val req = r.json<UploadSignedPreKeyRequest>()
        d.signed = SignedKey(req.signedPreKeyId, req.signedPreKeyPublic, req.signedPreKeySignature)
        if (req.kyberPreKeyId != null && req.kyberPreKeyPublic != null && req.kyberPreKeySignature != null) {
            d.kyber = SignedKey(req.kyberPreKeyId!!, req.kyberPreKeyPublic!!, req.kyberPreKeySignature!!)
        }
        val acc = accounts.getValue(d.userId)
        if (acc.identityKey == null) acc.identityKey = req.identityKey
        return ok()
    }

    fun trustRoot(): Reply = ok(mapOf("trustRootPublicKey" to b64(trustRoot.publicKey.serialize())))

    fun senderCertificate(d: Device): Reply {
        val identity = accounts.getValue(d.userId).identityKey ?: return err(404, "account has no identity key")
        val cert = serverCert.issue(
            serverKey.privateKey, d.userId, Optional.empty(), d.id,
            ECPublicKey(Base64.getDecoder().decode(identity)), now() + CERT_TTL_MS,
        )
        return ok(mapOf("certificate" to b64(cert.serialized)))
    }

    // ── Messages ─────────────────────────────────────────────────────────────

    /** Missing and extra devices of [acc] for a send from [from] to [present]; own sending device excluded. */
    private fun mismatch(from: Device, acc: Account, present: Set<Int>): Pair<List<Int>, List<Int>> {
        val expected = acc.devices.keys.filter { acc.id != from.userId || it != from.id }.toSet()
        val known = from.knows[acc.id].orEmpty()
        return (expected - present - known).sorted() to (present - expected).sorted()
    }

    fun send(d: Device, r: Req): Reply {
        val acc = accounts[r.p("recipientId")] ?: return err(404, "no such user")
        val req = r.json<MultiDeviceMessageRequest>()
        if (req.messages.isEmpty()) return err(400, "no messages")
        val present = req.messages.map { it.destinationDeviceId }.toSet()
        val (missing, extra) = mismatch(d, acc, present)
        if (missing.isNotEmpty() || extra.isNotEmpty()) return Reply(409, gson.toJson(MismatchedDevicesResponse(missing, extra)))
        val stale = req.messages.filter { it.destinationRegistrationId > 0 && it.destinationRegistrationId != acc.devices.getValue(it.destinationDeviceId).registrationId }
        if (stale.isNotEmpty()) return Reply(410, gson.toJson(StaleDevicesResponse(stale.map { it.destinationDeviceId })))
        d.knows.getOrPut(acc.id) { HashSet() } += present
        if (d.userId in acc.blocked) return ok()
        val type = if (req.sealed) "SEALED_SENDER" else if (req.system) "SYSTEM" else "MESSAGE"
        val messageId = req.messageId ?: newId()
        val ts = if (req.timestamp > 0) req.timestamp else now()
        val ttl = req.ttlMs ?: 0L
        for (m in req.messages) {
            val json = frame(
                type, "senderId" to d.userId.takeUnless { req.sealed }, "senderDeviceId" to d.id.takeUnless { req.sealed },
                "recipientDeviceId" to m.destinationDeviceId, "messageId" to messageId, "payload" to m.content,
                "timestamp" to ts, "ttlMs" to ttl.takeIf { it > 0 },
            )
            deliver(acc.devices.getValue(m.destinationDeviceId), messageId, json, Kind.ACKED, d.userId, !req.system, expiry(ts, ttl))
        }
        return ok()
    }

    fun sendMultiRecipient(d: Device, r: Req): Reply {
        val messageId = r.q("messageId") ?: return err(400, "messageId required")
        val ttl = r.q("ttlMs")?.toLongOrNull() ?: 0L
        val mrm = SealedSenderMultiRecipientMessage.parse(r.bytes)
        val targets = ArrayList<Triple<Account, SealedSenderMultiRecipientMessage.Recipient, List<Int>>>()
        val mismatched = ArrayList<Map<String, Any>>()
        val stale = ArrayList<Map<String, Any>>()
        for ((sid, rcpt) in mrm.recipients) {
            val acc = accounts[sid.rawUUID.toString()] ?: return err(404, "no such user ${sid.rawUUID}")
            val devs = rcpt.devicesAndRegistrationIds.toList().map { (it.first.toInt() and 0xFF) to (it.second.toInt() and 0xFFFF) }
            val (missing, extra) = mismatch(d, acc, devs.map { it.first }.toSet())
            if (missing.isNotEmpty() || extra.isNotEmpty()) {
                mismatched += mapOf("uuid" to acc.id, "devices" to MismatchedDevicesResponse(missing, extra))
                continue
            }
            val st = devs.filter { (dev, reg) -> reg > 0 && reg != acc.devices.getValue(dev).registrationId }.map { it.first }
            if (st.isNotEmpty()) stale += mapOf("uuid" to acc.id, "devices" to StaleDevicesResponse(st))
            targets += Triple(acc, rcpt, devs.map { it.first })
        }
        if (mismatched.isNotEmpty()) return Reply(409, gson.toJson(mismatched))
        if (stale.isNotEmpty()) return Reply(410, gson.toJson(stale))
        val ts = now()
        for ((acc, rcpt, devs) in targets) {
            d.knows.getOrPut(acc.id) { HashSet() } += devs
            if (d.userId in acc.blocked) continue
            // The recipient's view is 0x22 ‖ its key material (48 bytes) ‖ the shared part; the
            // client glues encSenderKey and ciphertext back behind the 0x22.
            val view = mrm.messageForRecipient(rcpt)
            val cut = if (view.size > 49) 49 else 1
            val payload = gson.toJson(mapOf(
                "encSenderKey" to b64(view.copyOfRange(1, cut)), "ciphertext" to b64(view.copyOfRange(cut, view.size)),
            ))
            for (dev in devs) {
                val json = frame(
                    "MULTI_RECIPIENT_MESSAGE", "recipientDeviceId" to dev, "messageId" to messageId,
                    "payload" to payload, "timestamp" to ts, "ttlMs" to ttl.takeIf { it > 0 },
                )
                deliver(acc.devices.getValue(dev), messageId, json, Kind.ACKED, d.userId, true, expiry(ts, ttl))
            }
        }
        return ok()
    }

    private fun expiry(ts: Long, ttl: Long) = if (ttl > 0) ts + ttl else Long.MAX_VALUE

    // ── WebSocket delivery ───────────────────────────────────────────────────

    fun frame(type: String, vararg kv: Pair<String, Any?>): String =
        gson.toJson(linkedMapOf<String, Any?>("type" to type).apply { kv.forEach { (k, v) -> if (v != null) put(k, v) } })

    private fun deliver(
        d: Device, id: String?, json: String, kind: Kind,
        from: String? = null, receipt: Boolean = false, expiresAt: Long = Long.MAX_VALUE,
    ) {
        val live = d.conns.filter { it.registered }
        live.forEach { it.send(json) }
        if (kind == Kind.LIVE || (kind == Kind.ONCE && live.isNotEmpty())) return
        d.queue += Pending(id, json, kind, from, receipt, expiresAt).also { if (live.isNotEmpty()) it.sentAt = now() }
    }

    private fun toUser(userId: String, json: String, kind: Kind, except: Device? = null) {
        accounts[userId]?.devices?.values?.forEach { if (it !== except) deliver(it, null, json, kind) }
    }

    private fun alive(d: Device) = accounts[d.userId]?.devices?.get(d.id) === d

    fun onFrame(d: Device, c: Conn, text: String) {
        if (!alive(d)) return
        val o = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: return
        fun s(k: String) = o.get(k)?.takeIf { it.isJsonPrimitive }?.asString
        when (val type = s("type")) {
            "REGISTER" -> register(d, c, s("userId"))
            "ACK_DELIVERED" -> ackDelivered(d, s("messageId") ?: return)
            "ACK_READ" -> {
                val to = s("senderId")?.takeIf { it != d.userId && it in accounts } ?: return
                if (to in accounts.getValue(d.userId).blocked) return
                toUser(to, frame("ACK_READ", "senderId" to d.userId, "senderDeviceId" to d.id, "messageId" to s("messageId"), "timestamp" to now()), Kind.ONCE)
            }
            "TYPING", "RECORDING" -> {
                val to = s("recipientId") ?: return
                val g = groups[to]
                val json = frame(type, "senderId" to d.userId, "senderDeviceId" to d.id, "groupId" to g?.id, "payload" to s("payload"), "timestamp" to now())
                val users = if (g != null) g.roles.keys.filter { it != d.userId && d.userId in g.roles } else listOf(to)
                users.filter { accounts[it]?.blocked?.contains(d.userId) == false }.forEach { toUser(it, json, Kind.LIVE, except = d) }
            }
            "MESSAGE_DELETE" -> {
                val messageId = s("messageId") ?: return
                val g = s("groupId")?.let { groups[it] }
                if (g != null && d.userId !in g.roles) return
                val users = g?.roles?.keys?.toList() ?: listOfNotNull(s("recipientId"), d.userId)
                val json = frame("MESSAGE_DELETE", "senderId" to d.userId, "senderDeviceId" to d.id, "messageId" to messageId, "groupId" to g?.id, "timestamp" to now())
                users.distinct().filter { accounts[it]?.blocked?.contains(d.userId) == false }.forEach { toUser(it, json, Kind.ONCE, except = d) }
            }
            in CALL_TYPES -> callSignal(d, type!!, o, ::s)
        }
    }

    private fun register(d: Device, c: Conn, userId: String?) {
        if (userId != null && userId != d.userId) { c.close(); return }
        val acc = accounts.getValue(d.userId)
        val wasOnline = acc.online
        c.registered = true
        d.conns += c
        if (cfg.latestVersion != null || cfg.minVersion != null) {
            c.send(frame("SERVER_INFO", "payload" to gson.toJson(ServerInfoDTO(latestVersion = cfg.latestVersion, minVersion = cfg.minVersion))))
        }
        if (cfg.callPreconnect) c.send(frame("SERVER_CAPS", "payload" to gson.toJson(mapOf("callPreconnect" to true))))
        for (other in accounts.values) if (other.id != acc.id && other.online) c.send(statusFrame(other, true))
        if (!wasOnline) broadcastStatus(acc)
        val t = now()
        d.queue.removeIf { it.expiresAt < t }
        for (p in d.queue) { c.send(p.json); p.sentAt = t }
        d.queue.removeIf { it.kind == Kind.ONCE }
    }

    fun onClose(d: Device, c: Conn) {
        val acc = accounts[d.userId] ?: return
        val wasOnline = acc.online
        if (d.conns.remove(c) && wasOnline && !acc.online) broadcastStatus(acc, online = false)
    }

    private fun ackDelivered(d: Device, messageId: String) {
        val acked = d.queue.filter { it.id == messageId }
        d.queue.removeAll(acked.toSet())
        for (p in acked) {
            val to = p.from?.takeIf { p.receipt && it != d.userId } ?: continue
            toUser(to, frame("ACK_DELIVERED", "senderId" to d.userId, "senderDeviceId" to d.id, "messageId" to messageId, "timestamp" to now()), Kind.ONCE)
        }
    }

    /** Sends again what is still unacknowledged after [StubServer.redeliverAfterMs]. */
    fun redeliver() {
        val t = now()
        for (acc in accounts.values) for (d in acc.devices.values) {
            d.queue.removeIf { it.expiresAt < t }
            val live = d.conns.filter { it.registered }
            if (live.isEmpty()) continue
            for (p in d.queue) if (p.kind == Kind.ACKED && t - p.sentAt >= cfg.redeliverAfterMs) {
                live.forEach { it.send(p.json) }
                p.sentAt = t
            }
        }
    }

    private fun statusFrame(acc: Account, online: Boolean) =
        frame("STATUS_UPDATE", "statusUpdate" to mapOf("userId" to acc.id, "displayName" to acc.displayName, "isOnline" to online), "timestamp" to now())

    private fun broadcastStatus(acc: Account, online: Boolean = acc.online) {
        val json = statusFrame(acc, online)
        for (other in accounts.values) if (other.id != acc.id) toUser(other.id, json, Kind.LIVE)
    }

    // ── 1:1 call signalling and CALL_EVENT ───────────────────────────────────

    private fun callSignal(d: Device, type: String, o: JsonObject, s: (String) -> String?) {
        val to = s("recipientId")?.let { accounts[it] } ?: return
        if (d.userId in to.blocked) return
        val targetDevice = o.get("recipientDeviceId")?.asInt ?: 0
        val preconnect = o.get("preconnect")?.asBoolean ?: false
        val renegotiation = o.get("renegotiation")?.asBoolean ?: false
        val json = frame(
            type, "senderId" to d.userId, "senderDeviceId" to d.id, "recipientDeviceId" to targetDevice.takeIf { it > 0 },
            "payload" to s("payload"), "isVideo" to (o.get("isVideo")?.asBoolean ?: false), "renegotiation" to renegotiation,
            "preconnect" to preconnect.takeIf { it }, "timestamp" to now(),
        )
        for (dev in to.devices.values) if (dev !== d && (targetDevice == 0 || dev.id == targetDevice)) deliver(dev, null, json, Kind.LIVE)

        val key = setOf(d.userId, to.id)
        val call = calls[key]
        when {
            type == "OFFER" && !renegotiation && call == null -> {
                val c = P2pCall(newId(), d.userId, to.id, o.get("isVideo")?.asBoolean ?: false)
                calls[key] = c
                callEvent(c, "started", 0)
            }
            call == null -> {}
            (type == "ANSWER" && !preconnect || type == "CALL_ACCEPT") && d.userId == call.recipient && call.connectedAt == 0L -> {
                call.connectedAt = now()
                call.calleeDevice = d.id
            }
            type == "HANGUP" -> {
                // Once connected, only a hang-up between the two connected devices ends the call
                // (the caller also closes its other pre-connected probes with HANGUP).
                val fromCallee = d.userId == call.recipient
                if (call.connectedAt > 0 && (if (fromCallee) d.id != call.calleeDevice else targetDevice != 0 && targetDevice != call.calleeDevice)) return
                calls.remove(key)
                endCall(call)
            }
        }
    }

    /** The call's end for both sides: ended with its duration once answered, else missed. */
    private fun endCall(c: P2pCall) =
        if (c.connectedAt > 0) callEvent(c, "ended", ((now() - c.connectedAt) / 1000).toInt()) else callEvent(c, "missed", 0)

    private fun callEvent(c: P2pCall, status: String, duration: Int) {
        val json = frame("CALL_EVENT", "callEvent" to mapOf(
            "callId" to c.callId, "isVideo" to c.isVideo, "isGroup" to false, "initiatorId" to c.initiator,
            "recipientId" to c.recipient, "status" to status, "duration" to duration,
        ), "timestamp" to now())
        toUser(c.initiator, json, Kind.ONCE)
        toUser(c.recipient, json, Kind.ONCE)
    }

    // ── Media ────────────────────────────────────────────────────────────────

    fun upload(d: Device, r: Req): Reply = newId().let { blobs[it] = r.bytes; Reply(200, it, "text/plain") }

    fun download(d: Device, r: Req): Reply =
        blobs[r.p("fileId")]?.let { Reply(200, type = "application/octet-stream", bytes = it) } ?: err(404, "no such blob")

    // ── Groups ───────────────────────────────────────────────────────────────

    private fun groupDto(g: Group, me: String) = GroupInfoDTO(
        g.id, g.name, g.description, g.avatarUrl, g.ownerId, iso(g.createdAt), g.roles.keys.toList(),
        g.roles.map { GroupMemberDTO(it.key, it.value) }, g.callPolicy, g.roles[me],
    )

    private fun rank(role: String?) = when (role) { "owner" -> 3; "admin" -> 2; "member" -> 1; else -> 0 }

    private fun groupOf(d: Device, r: Req): Group? = groups[r.p("gid")]?.takeIf { d.userId in it.roles }

    fun groupsList(d: Device): Reply = ok(groups.values.filter { d.userId in it.roles }.map { groupDto(it, d.userId) })

    fun groupCreate(d: Device, r: Req): Reply {
        val o = r.obj()
        val name = o.get("name")?.asString?.trim().orEmpty()
        if (name.isEmpty()) return err(400, "name required")
        val members = o.getAsJsonArray("members")?.map { it.asString }.orEmpty()
        if (members.any { it !in accounts }) return err(400, "unknown member")
        val policy = o.get("callPolicy")?.takeIf { !it.isJsonNull }?.asString ?: "everyone"
        if (policy !in POLICIES) return err(400, "unknown callPolicy")
        val g = Group(newId(), name, o.get("description")?.asString.orEmpty(), o.get("avatarUrl")?.asString.orEmpty(), policy)
        g.roles[d.userId] = "owner"
        members.forEach { g.roles.putIfAbsent(it, "member") }
        groups[g.id] = g
        return ok(groupDto(g, d.userId))
    }

    fun groupAdd(d: Device, r: Req): Reply {
        val g = groupOf(d, r) ?: return err(404, "no such group")
        if (rank(g.roles[d.userId]) < 2) return err(403, "only the owner and admins add members")
        val ids = r.obj().getAsJsonArray("userIds").map { it.asString }
        if (ids.any { it !in accounts }) return err(400, "unknown user")
        ids.forEach { g.roles.putIfAbsent(it, "member") }
        return ok()
    }

    fun groupMembers(d: Device, r: Req): Reply {
        val g = groupOf(d, r) ?: return err(404, "no such group")
        return ok(g.roles.map { GroupMemberDTO(it.key, it.value) })
    }

    fun groupRemove(d: Device, r: Req): Reply {
        val g = groupOf(d, r) ?: return err(404, "no such group")
        val target = r.p("uid")
        if (target !in g.roles) return err(404, "not a member")
        if (target != d.userId && (rank(g.roles[d.userId]) < 2 || rank(g.roles[target]) >= rank(g.roles[d.userId]))) {
            return err(403, "cannot remove this member")
        }
        removeFromGroup(g, target)
        return ok()
    }

    private fun removeFromGroup(g: Group, userId: String) {
        val wasOwner = g.roles.remove(userId) == "owner"
        rooms[g.id]?.let { if (userId in it.participants) leaveRoom(it, userId) }
        if (g.roles.isEmpty()) { groups.remove(g.id); return }
        if (wasOwner) g.roles[(g.roles.entries.firstOrNull { it.value == "admin" } ?: g.roles.entries.first()).key] = "owner"
    }

    fun groupCallPolicy(d: Device, r: Req): Reply {
        val g = groupOf(d, r) ?: return err(404, "no such group")
        if (rank(g.roles[d.userId]) < 2) return err(403, "only the owner and admins set the call policy")
        val policy = r.obj().get("callPolicy").asString
        if (policy !in POLICIES) return err(400, "unknown callPolicy")
        g.callPolicy = policy
        return ok()
    }

    fun groupRole(d: Device, r: Req): Reply {
        val g = groupOf(d, r) ?: return err(404, "no such group")
        if (g.roles[d.userId] != "owner") return err(403, "only the owner changes roles")
        val target = r.p("uid")
        val role = r.obj().get("role").asString
        if (role !in setOf("admin", "member")) return err(400, "role must be admin or member")
        if (g.roles[target].let { it == null || it == "owner" }) return err(400, "not a member, or the owner")
        g.roles[target] = role
        return ok()
    }

    // ── Invites and blocks ───────────────────────────────────────────────────

    fun inviteCreate(d: Device, r: Req): Reply {
        val max = (r.obj().get("maxUses")?.asInt ?: 1).coerceIn(1, 100)
        val exp = now() + INVITE_TTL_MS
        val token = randomToken().also { invites[it] = Invite(d.userId, max, exp) }
        return ok(InviteResponse(token, iso(exp), max))
    }

    fun inviteResolve(d: Device, r: Req): Reply {
        val inv = invites[r.p("token")] ?: return err(404, "no such invite")
        if (inv.expiresAt < now() || inv.uses >= inv.maxUses) return err(410, "invite expired or used up")
        val creator = accounts[inv.creatorId] ?: return err(410, "creator gone")
        inv.uses++
        return ok(InviteInfo(creator.id, creator.displayName))
    }

    fun inviteRevoke(d: Device, r: Req): Reply {
        val token = r.p("token")
        val inv = invites[token] ?: return err(404, "no such invite")
        if (inv.creatorId != d.userId) return err(403, "not your invite")
        invites.remove(token)
        return ok()
    }

    fun block(d: Device, r: Req, on: Boolean?): Reply {
        val target = r.p("userId")
        if (target !in accounts) return err(404, "no such user")
        val set = accounts.getValue(d.userId).blocked
        when (on) { true -> set += target; false -> set -= target; null -> {} }
        return ok(mapOf("blocked" to (target in set)))
    }

    // ── Group calls and ad-hoc calls ─────────────────────────────────────────

    /** An access token for the LiveKit stand-in: a LiveKit-style HS256 JWT (identity = user id). */
    private fun lkToken(userId: String, room: Room): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val t = now() / 1000
        val claims = mapOf(
            "iss" to LK_API_KEY, "sub" to userId, "name" to (accounts[userId]?.displayName ?: userId), "nbf" to t, "exp" to t + 6 * 3600,
            "video" to mapOf("room" to room.roomName, "roomJoin" to true, "canPublish" to true, "canSubscribe" to true, "canPublishData" to true),
        )
        val signing = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + enc.encodeToString(gson.toJson(claims).toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(LK_API_SECRET.toByteArray(), "HmacSHA256")) }
        return signing + "." + enc.encodeToString(mac.doFinal(signing.toByteArray()))
    }

    private fun gcInfo(room: Room, userId: String?, created: Boolean) = GroupCallInfoDTO(
        room.id, room.roomName, room.isVideo, userId?.let { lkToken(it, room) }, cfg.lkUrl, null,
        room.participants.toList(), created, room.initiatorId, room.initiatorRevoked,
    )

    private fun adhocInfo(room: Room, userId: String?) = AdhocCallInfoDTO(
        room.id, room.roomName, room.isVideo, userId?.let { lkToken(it, room) }, cfg.lkUrl, null,
        room.participants.toList(), room.initiatorId,
    )

    private fun groupCallEvent(room: Room, status: String, duration: Int) {
        val g = room.group ?: return
        val json = frame("CALL_EVENT", "groupId" to g.id, "callEvent" to mapOf(
            "callId" to room.callId, "isVideo" to room.isVideo, "isGroup" to true, "groupId" to g.id,
            "initiatorId" to room.initiatorId, "status" to status, "duration" to duration,
        ), "timestamp" to now())
        g.roles.keys.forEach { toUser(it, json, Kind.ONCE) }
    }

    fun groupCallStart(d: Device, r: Req): Reply {
        val g = groupOf(d, r) ?: return err(404, "no such group")
        rooms[g.id]?.let { it.participants += d.userId; return ok(gcInfo(it, d.userId, false)) }
        val role = g.roles.getValue(d.userId)
        val allowed = when (g.callPolicy) { "admins" -> rank(role) >= 2; "owner" -> role == "owner"; else -> true }
        if (!allowed) return err(403, "the call policy does not let you start a call")
        val room = Room(g.id, g, r.q("video") == "true", d.userId).also { it.participants += d.userId }
        rooms[g.id] = room
        val start = frame("GROUP_CALL_START", "groupId" to g.id, "isVideo" to room.isVideo, "timestamp" to now())
        g.roles.keys.filter { it != d.userId }.forEach { toUser(it, start, Kind.LIVE) }
        groupCallEvent(room, "started", 0)
        return ok(gcInfo(room, d.userId, true))
    }

    private fun mayJoin(room: Room, userId: String) =
        room.group?.roles?.containsKey(userId) ?: (userId in room.invited || userId in room.participants)

    fun callJoin(d: Device, r: Req): Reply {
        val room = rooms[r.p("gid")]?.takeIf { mayJoin(it, d.userId) } ?: return err(404, "no such call")
        room.invited -= d.userId
        val isNew = room.participants.add(d.userId)
        if (room.group == null) {
            if (isNew) adhocFrame(room, "ADHOC_CALL_UPDATE", room.participants - d.userId)
            return ok(adhocInfo(room, d.userId))
        }
        return ok(gcInfo(room, d.userId, false))
    }

    fun groupCallStatus(d: Device, r: Req): Reply {
        val room = rooms[r.p("gid")]?.takeIf { mayJoin(it, d.userId) } ?: return err(404, "no call")
        return ok(gcInfo(room, null, false))
    }

    fun callLeave(d: Device, r: Req): Reply {
        val room = rooms[r.p("gid")] ?: return ok()
        leaveRoom(room, d.userId)
        return ok()
    }

    private fun leaveRoom(room: Room, userId: String) {
        room.participants -= userId
        room.invited -= userId
        room.coupes -= userId
        if (room.group != null) { if (room.participants.isEmpty()) endRoom(room); return }
        if (room.participants.size <= 1 && room.invited.isEmpty()) endRoom(room)
        else adhocFrame(room, "ADHOC_CALL_UPDATE", room.participants)
    }

    private fun endRoom(room: Room) {
        rooms.remove(room.id)
        SharedRoom.delete(room.roomName)
        val g = room.group
        if (g != null) {
            val end = frame("GROUP_CALL_END", "groupId" to g.id, "timestamp" to now())
            g.roles.keys.forEach { toUser(it, end, Kind.LIVE) }
            groupCallEvent(room, "ended", ((now() - room.startedAt) / 1000).toInt())
        } else {
            adhocFrame(room, "ADHOC_CALL_END", room.participants + room.invited + room.initiatorId)
        }
    }

    private fun adhocFrame(room: Room, type: String, users: Collection<String>, withToken: Boolean = false) {
        for (u in users) toUser(u, frame(type, "adhocInfo" to adhocInfo(room, u.takeIf { withToken }), "timestamp" to now()), Kind.LIVE)
    }

    /** Moderation rank in a room: owner 3, admin 2, the initiator 1 (while not revoked), others 0. */
    private fun modRank(room: Room, userId: String): Int {
        val role = room.group?.roles?.get(userId)
        return when {
            role == "owner" -> 3
            role == "admin" -> 2
            userId == room.initiatorId -> 1
            else -> 0
        }
    }

    fun moderation(d: Device, r: Req): Reply {
        val room = rooms[r.p("gid")]?.takeIf { mayJoin(it, d.userId) } ?: return err(404, "no call")
        val me = modRank(room, d.userId)
        val action = r.p("action")
        if (action == "retirer-initiateur") {
            if (me < 2 && d.userId != room.initiatorId) return err(403, "not allowed")
            room.initiatorRevoked = true
            SharedRoom.setMetadata(room.roomName, """{"moderation":{"initiateurRetiree":true}}""")
            return ok()
        }
        if (me == 0 || (me == 1 && room.initiatorRevoked)) return err(403, "not a moderator")
        fun lower(u: String) = u != d.userId && modRank(room, u) < me
        val targets = when (action) {
            "couper" -> {
                val spared = r.obj().getAsJsonArray("epargnes")?.map { it.asString }.orEmpty().toSet()
                room.participants.filter { it !in spared && lower(it) }.also { room.coupes += it }
            }
            "parole" -> {
                val ids = r.obj().getAsJsonArray("userIds").map { it.asString }.toSet()
                room.coupes.filter { it in ids && lower(it) }.also { room.coupes -= it.toSet() }
            }
            "parole-tous" -> room.coupes.filter(::lower).also { room.coupes -= it.toSet() }
            else -> return err(404, "unknown action")
        }
        SharedRoom.setAttribute(room.roomName, targets, "omniia.coupe", if (action == "couper") "1" else "")
        return ok(mapOf("appliques" to targets.size))
    }

    fun adhocCreate(d: Device, r: Req): Reply {
        val req = r.json<AdhocCallInviteRequest>()
        val partner = accounts[req.p2pPartnerId]?.id ?: return err(400, "unknown partner")
        val invited = req.invitedIds.filter { it in accounts && it != d.userId && it != partner }
        // The 1:1 call handed over to the ad-hoc call ends here, as a hang-up ends it.
        calls.remove(setOf(d.userId, partner))?.let(::endCall)
        val room = Room(newId(), null, req.isVideo, d.userId)
        room.participants += listOf(d.userId, partner)
        room.invited += invited
        rooms[room.id] = room
        adhocFrame(room, "ADHOC_CALL_UPGRADE", listOf(partner), withToken = true)
        adhocFrame(room, "ADHOC_CALL_INVITE", invited)
        return ok(adhocInfo(room, d.userId))
    }

    fun adhocDecline(d: Device, r: Req): Reply {
        val room = rooms[r.p("gid")]?.takeIf { it.group == null && d.userId in it.invited } ?: return ok()
        room.invited -= d.userId
        adhocFrame(room, "ADHOC_CALL_DECLINED", room.participants)
        if (room.participants.size <= 1 && room.invited.isEmpty()) endRoom(room)
        return ok()
    }

    fun adhocInvite(d: Device, r: Req): Reply {
        val room = rooms[r.p("gid")]?.takeIf { it.group == null && d.userId in it.participants } ?: return err(404, "no such call")
        val add = r.json<AdhocCallAddRequest>().invitedIds.filter { it in accounts && it !in room.participants && it !in room.invited }
        room.invited += add
        adhocFrame(room, "ADHOC_CALL_INVITE", add)
        adhocFrame(room, "ADHOC_CALL_UPDATE", room.participants - d.userId)
        return ok()
    }

    fun adhocEnd(d: Device, r: Req): Reply {
        val room = rooms[r.p("gid")]?.takeIf { it.group == null } ?: return err(404, "no such call")
        if (room.initiatorId != d.userId) return err(403, "only the initiator ends the call")
        endRoom(room)
        return ok()
    }

    fun iceServers(): Reply = ok(IceServersResponse(listOf(IceServerDTO(listOf("stun:127.0.0.1:${cfg.stunPort}")))))

    companion object {
        const val LINK_TTL_MS = 10 * 60_000L
        const val CERT_TTL_MS = 24 * 3600_000L
        const val INVITE_TTL_MS = 7 * 24 * 3600_000L
        const val REPLENISH_BELOW = 20
        const val LK_API_KEY = "devkey"
        const val LK_API_SECRET = "secret"
        val POLICIES = setOf("everyone", "admins", "owner")
        val CALL_TYPES = setOf("OFFER", "ANSWER", "ICE_CANDIDATE", "HANGUP", "CALL_ACCEPT", "CAMERA_STATE")
    }
}
