package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.i18n.S
import com.cyvofen.govchat.desktop.net.KeysApi
import com.cyvofen.govchat.desktop.net.MessagesApi
import com.cyvofen.govchat.desktop.signal.DesktopCryptoEngine

import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * Group message send path (sender-key distribution → sender-key encrypt →
 * multi-recipient batch send):
 *
 *  - First send to a recipient: send our sender key as an `SKD:` payload 1:1
 *    to each recipient that hasn't received it yet.
 *  - All sends: bootstrap any cold recipient devices, `encryptGroup`, then
 *    `multiRecipientEncryptGroup` and send it in one multi-recipient request.
 *  - On 409/410, drop stale device sessions per user, re-fetch each user's bundles,
 *    re-encrypt, and retry (max 3).
 */
class GroupSender(
    private val myUserId: String,
    private val engine: DesktopCryptoEngine,
    private val sender: SesameSender,
    private val keysApi: KeysApi,
    private val groupStore: GroupStore,
    private val messagesApi: MessagesApi,
) {
    sealed interface Result {
        data object Sent : Result
        data object NoMembers : Result
        data class Failed(val reason: String) : Result
    }

    /** key=groupId → members we've already sent our sender key to (shared across sends). */
    private val distributedTo = ConcurrentHashMap<String, MutableSet<String>>()

    /**
     * [restrictTo] confines this send to a subset of members: members not in it
     * are neither sent the sender key nor encrypted for.
     */
    fun send(
        groupId: String,
        plaintext: ByteArray,
        messageId: String,
        timestamp: Long,
        ttlMs: Long = 0L,
        restrictTo: Set<String>? = null,
    ): Result {
        val group = groupStore.get(groupId)
        val memberIds = group?.members?.filter { it != myUserId }
            ?.filter { restrictTo == null || it in restrictTo } ?: emptyList()
        if (memberIds.isEmpty()) return Result.NoMembers

        // The set persists across calls per groupId, so a member gets the sender key once per
        // GroupSender instance unless a restricted send forces a resend.
        val skdmSent = distributedTo.getOrPut(groupId) { ConcurrentHashMap.newKeySet() }

        // 1. Send our sender key 1:1 to the recipients that need it.
        //    For a restricted send all chosen recipients are given the sender key; for a full send,
        //    only those who haven't got it yet. The key is created once locally and shared.
        val newRecipients = if (restrictTo != null) memberIds
                            else memberIds.filter { it !in skdmSent }
        if (newRecipients.isNotEmpty()) {
            // Payload format is "SKD:<groupId>:1:<base64 key>", sent silently 1:1 through the
            // pairwise channel.
            val skdPayload = "SKD:$groupId:1:" + Base64.getEncoder()
                .encodeToString(engine.createGroupSenderKey(groupId, myUserId)) // creates locally
            for (target in newRecipients) {
                sender.send(target, skdPayload.toByteArray(Charsets.UTF_8), timestamp, system = true)
                skdmSent.add(target)
            }
        }

        // 2. Ensure every keyed member has sessions for its devices
        for (target in memberIds.filter { it in skdmSent }) {
            discover(target)
        }

        // 3. Encrypt once under my sender-key chain
        var senderKeyMessage = engine.encryptGroup(groupId, myUserId, plaintext)
            ?: return Result.Failed("encryptGroup")

        var attempt = 0
        // Each pass rebuilds the device list, since a 409/410 pass drops and re-fetches sessions;
        // at most 3 HTTP attempts.
        while (attempt < MAX_RETRIES) {
            attempt++
            val recipientDevices = memberIds.flatMap { uid ->
                engine.knownDevicesFor(uid).map { did -> uid to did }
            }
            // Empty when no member has a cached device, e.g. every bundle fetch in discover
            // failed.
            if (recipientDevices.isEmpty()) return Result.Failed(S.send_error_no_recipient_devices)

            val mrm = engine.multiRecipientEncryptGroup(groupId, senderKeyMessage, recipientDevices)
                ?: return Result.Failed("MRM build")

            // An unreachable server fails the send, as SesameSender does, instead of throwing.
            val resp = runCatching { messagesApi.sendMultiRecipient(messageId, mrm, ttlMs) }
                .getOrElse { return Result.Failed(it.message ?: it.javaClass.simpleName) }
            when (resp.code) {
                200 -> return Result.Sent
                409, 410 -> {
                    // Stale sessions on some device: drop them all per member,
                    // re-fetch bundles, retry the send.
                    for (uid in memberIds) {
                        // All sessions for every member are dropped, not only the stale ones, so
                        // discover's early return cannot skip the refetch.
                        engine.knownDevicesFor(uid).forEach { engine.removeDeviceSession(uid, it) }
                        discover(uid)
                    }
                    // A new device has none of our sender key: it is sent again, then the message
                    // encrypted anew after it (a key sent later starts past this message).
                    val skd = "SKD:$groupId:1:" + Base64.getEncoder()
                        .encodeToString(engine.createGroupSenderKey(groupId, myUserId))
                    for (target in memberIds) sender.send(target, skd.toByteArray(Charsets.UTF_8), timestamp, system = true)
                    senderKeyMessage = engine.encryptGroup(groupId, myUserId, plaintext)
                        ?: return Result.Failed("encryptGroup")
                }
                else -> return Result.Failed("HTTP ${resp.code}")
            }
        }
        // Reached only after three consecutive 409/410 responses.
        return Result.Failed("max retries")
    }

    private fun discover(userId: String) {
        // Does nothing for a user with any known device, so new devices are picked up only after
        // their sessions are removed.
        if (engine.knownDevicesFor(userId).isNotEmpty()) return
        // Fetch or session errors are swallowed; a failing user simply contributes no devices to
        // the send.
        runCatching {
            for (deviceBundle in keysApi.fetchAll(userId)) {
                engine.ensureSessionAndCache(userId, deviceBundle)
            }
        }
    }

    private companion object {
        const val MAX_RETRIES = 3
    }
}
