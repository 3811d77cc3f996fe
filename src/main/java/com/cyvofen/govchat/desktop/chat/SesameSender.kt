package com.cyvofen.govchat.desktop.chat

import com.google.gson.Gson
import com.cyvofen.govchat.data.remote.model.MismatchedDevicesResponse
import com.cyvofen.govchat.data.remote.model.MultiDeviceMessage
import com.cyvofen.govchat.data.remote.model.MultiDeviceMessageRequest
import com.cyvofen.govchat.data.remote.model.StaleDevicesResponse
import com.cyvofen.govchat.desktop.net.KeysApi
import com.cyvofen.govchat.desktop.net.MessagesApi
import com.cyvofen.govchat.desktop.signal.DesktopCryptoEngine
import java.util.Base64
import java.util.UUID

/**
 * Envoi multi-device chiffré vers un destinataire : sealed sender si possible, sinon
 * chiffrement établi, avec réconciliation des devices sur 409 / 410.
 */
class SesameSender(
    private val myUserId: String,
    private val myDeviceId: Int,
    private val engine: DesktopCryptoEngine,
    private val keysApi: KeysApi,
    private val messagesApi: MessagesApi,
    private val journal: JournalDesEnvois? = null,
) {
    private val gson = Gson()

    sealed interface Result {
        data class Sent(
            val messageId: String,
            // clé de ratchet renvoyée par le chiffrement, par deviceId
            val clesDeRatchet: Map<Int, ByteArray> = emptyMap(),
        ) : Result

        data object NoDeviceAvailable : Result
        data object MaxRetries : Result
        data class HttpError(val code: Int, val body: String?) : Result
        data class Failure(val message: String) : Result
    }

    /**
     * [system] message de contrôle : transmis au scellement, au serveur et au journal.
     * [renvoyable] : si faux, le message est journalisé sans son corps clair.
     * [ttlMs] TTL propagé au serveur : <= 0 = permanent.
     * [targetDeviceId] restreint l'envoi à un seul device du destinataire.
     */
    fun send(
        recipientId: String,
        plaintext: ByteArray,
        timestamp: Long,
        messageId: String = UUID.randomUUID().toString(),
        ttlMs: Long = 0L,
        targetDeviceId: Int? = null,
        system: Boolean = false,
        renvoyable: Boolean = true,
    ): Result {
        // Exclut son propre device en auto-envoi, et restreint à targetDeviceId s'il est fourni.
        fun deviceFilter(deviceId: Int): Boolean =
            (recipientId != myUserId || deviceId != myDeviceId) &&
                (targetDeviceId == null || deviceId == targetDeviceId)

        try {
            // Découverte initiale si aucun device ciblé n'est encore connu.
            ensureDiscovery(recipientId, ::deviceFilter)?.let { return it }

            // At most MAX_RETRIES server calls are made. For example, 409, 410, then 409 again
            // gives three calls and then MaxRetries.
            repeat(MAX_RETRIES) {
                // Liste dynamique à chaque itération (elle peut évoluer après 409/410).
                val devices = engine.knownDevicesFor(recipientId).filter(::deviceFilter)
                // The list is re-read on every pass because handleMismatched and handleStale
                // change the engine's sessions between attempts.
                if (devices.isEmpty()) return Result.NoDeviceAvailable

                // sealedSender is sent to the server only when every device in this request got a
                // sealed envelope.
                var sealed = false
                val messages = ArrayList<MultiDeviceMessage>()
                val clesDeRatchet = mutableMapOf<Int, ByteArray>()

                // Sealed sender : on tente d'abord l'enveloppe anonyme pour TOUS les
                // devices ; si l'un échoue, on abandonne et on retombe intégralement
                // sur le chiffrement établi.
                if (engine.isSealedSenderAvailable() && recipientId != myUserId) {
                    // Sealing is all-or-nothing. One null from sceller clears both messages and
                    // clesDeRatchet, so the request never mixes sealed and established envelopes.
                    var allSealed = true
                    for (d in devices) {
                        val sealedCt = engine.sceller(recipientId, d, plaintext, system)
                        if (sealedCt == null) {
                            allSealed = false
                            break
                        }
                        sealedCt.cleDeRatchet?.let { clesDeRatchet[d] = it }
                        messages += MultiDeviceMessage(
                            destinationDeviceId = d,
                            destinationRegistrationId = engine.regIdFor(recipientId, d),
                            content = encoder.encodeToString(sealedCt.octets),
                        )
                    }
                    // isNotEmpty keeps sealed false when no device produced a sealed envelope, so
                    // an empty request is never flagged as sealed sender.
                    if (allSealed && messages.isNotEmpty()) sealed = true
                    else { messages.clear(); clesDeRatchet.clear() }
                }

                if (messages.isEmpty()) {
                    for (d in devices) {
                        // A device that chiffrer cannot encrypt for is skipped silently, and the
                        // rest are still sent. Only when every device fails does the request
                        // become NoDeviceAvailable.
                        val ct = engine.chiffrer(recipientId, d, plaintext) ?: continue
                        ct.cleDeRatchet?.let { clesDeRatchet[d] = it }
                        messages += MultiDeviceMessage(
                            destinationDeviceId = d,
                            destinationRegistrationId = engine.regIdFor(recipientId, d),
                            content = encoder.encodeToString(ct.octets),
                        )
                    }
                }
                if (messages.isEmpty()) return Result.NoDeviceAvailable

                // Only a positive ttlMs is sent as ttlMs. Zero or negative sends null,
                // which means permanent.
                val resp = messagesApi.send(
                    recipientId, MultiDeviceMessageRequest(
                        messages, timestamp, messageId, sealed = sealed,
                        ttlMs = ttlMs.takeIf { it > 0 }, system = system,
                    )
                )
                when (resp.code) {
                    200 -> {
                        // Journal local, sauf en auto-envoi ; le corps clair n'est conservé
                        // que pour les messages renvoyables.
                        if (recipientId != myUserId) {
                            // With no journal the send still succeeds. The ratchet keys are
                            // recorded alongside the message, and the plaintext is dropped when
                            // renvoyable is false.
                            journal?.enregistrer(
                                messageId, recipientId,
                                if (renvoyable) plaintext else null,
                                system, clesDeRatchet,
                            )
                        }
                        return Result.Sent(messageId, clesDeRatchet)
                    }
                    409 -> {
                        val body = parse<MismatchedDevicesResponse>(resp.body)
                            ?: return Result.HttpError(409, resp.body)
                        // There is no return here, so the loop re-encrypts for the updated device
                        // list. An unparsable 409 body ends the send with the raw body.
                        handleMismatched(recipientId, body, ::deviceFilter)
                        // loop → re-chiffre sur les devices à jour
                    }
                    410 -> {
                        val body = parse<StaleDevicesResponse>(resp.body)
                            ?: return Result.HttpError(410, resp.body)
                        handleStale(recipientId, body, ::deviceFilter)
                    }
                    else -> return Result.HttpError(resp.code, resp.body)
                }
            }
            // Reached only when every attempt got a 409 or 410 answer.
            return Result.MaxRetries
        } catch (t: Throwable) {
            // Any throwable, including ones from fetchAll or the engine, becomes Failure. When the
            // message is null, the class name is used instead.
            logErr("send", t)
            return Result.Failure(t.message ?: t.javaClass.simpleName)
        }
    }

    /** Si aucun device ciblé n'est connu, un fetchAll unique filtré établit les sessions
     *  des devices ciblés. Un retour non-null est un Result terminal (aucun device). */
    private fun ensureDiscovery(
        recipientId: String,
        deviceFilter: (Int) -> Boolean,
    ): Result? {
        // Discovery runs only when no filtered device is already known. Once one session exists,
        // any other missing devices are left to the server's 409 reply.
        if (engine.knownDevicesFor(recipientId).any(deviceFilter)) return null
        // The filter also applies here, so in a self-send this device is never bootstrapped, and
        // targetDeviceId limits which sessions are set up.
        val bundles = keysApi.fetchAll(recipientId).filter { deviceFilter(it.deviceId) }
        if (bundles.isEmpty()) return Result.NoDeviceAvailable
        for (bundle in bundles) {
            engine.ensureSessionAndCache(recipientId, bundle)
        }
        return null
    }

    /** Réconcilie ciblée sur un 409 : on ne touche QUE les devices concernés. */
    private fun handleMismatched(
        recipientId: String,
        mismatch: MismatchedDevicesResponse,
        deviceFilter: (Int) -> Boolean,
    ) {
        (mismatch.extraDevices ?: emptyList()).forEach { engine.removeDeviceSession(recipientId, it) }
        // A null or empty missing list skips the network fetch entirely.
        mismatch.missingDevices?.takeIf { it.isNotEmpty() }?.let { missing ->
            // Un seul fetchAll pour ramener tous les devices manquants.
            keysApi.fetchAll(recipientId)
                .filter { missing.contains(it.deviceId) && deviceFilter(it.deviceId) }
                .forEach { engine.ensureSessionAndCache(recipientId, it) }
        }
    }

    /** Réconcilie ciblée sur un 410 : zapper la session périmée puis la re-bootstrapper. */
    private fun handleStale(
        recipientId: String,
        stale: StaleDevicesResponse,
        deviceFilter: (Int) -> Boolean,
    ) {
        val stales = stale.staleDevices ?: emptyList()
        // Stale sessions are removed before the fetch. A stale device missing from the fetched
        // bundles, or rejected by deviceFilter, is left without a session.
        stales.forEach { engine.removeDeviceSession(recipientId, it) }
        // Un seul fetchAll pour re-bootstrapper tous les devices périmés.
        keysApi.fetchAll(recipientId)
            .filter { it.deviceId in stales && deviceFilter(it.deviceId) }
            .forEach { engine.ensureSessionAndCache(recipientId, it) }
    }

    /**
     * A null body, malformed JSON or a Gson error all give null, and the caller turns that into
     * HttpError.
     */
    private inline fun <reified T> parse(body: String?): T? =
        body?.let { runCatching { gson.fromJson(it, T::class.java) }.getOrNull() }

    private fun logErr(context: String, t: Throwable) {
        System.err.println("send ERROR $context: ${t.javaClass.simpleName}: ${t.message}")
    }

    private companion object {
        const val MAX_RETRIES = 3
        /**
         * Base64.Encoder instances are thread-safe, so one shared standard encoder serves every
         * send.
         */
        val encoder: Base64.Encoder = Base64.getEncoder()
    }
}
