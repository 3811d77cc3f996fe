/*
 * Links this desktop as a new device: start generates an ephemeral EC key pair, registers its
 * 32-byte public key with the server to get a provisioning UUID, and reports a QR link carrying
 * that UUID and the key. It then listens on a provisioning WebSocket for an encrypted envelope,
 * decrypts it with the ephemeral private key into a ProvisionMessage, and closes the socket.
 * completeLinking must come after that, because it reads the stored message, builds a prekey
 * bundle from its identity keys and uploads it with the linking token. Every step reports progress
 * or failure through onStateChange, from the caller's thread, OkHttp threads or a worker thread.
 */
package com.cyvofen.govchat.desktop.provisioning

import com.google.gson.Gson
import com.cyvofen.govchat.data.remote.model.LinkDeviceRequest
import com.cyvofen.govchat.data.remote.model.LinkDeviceResponse
import com.cyvofen.govchat.data.remote.model.ProvisionMessage
import com.cyvofen.govchat.desktop.i18n.S
import java.io.IOException
import java.net.InetAddress
import java.net.URLEncoder
import java.time.LocalTime
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.signal.libsignal.protocol.ecc.ECKeyPair

/**
 * Orchestrator del flujo de provisioning desktop.
 */
class ProvisioningClient(
    private val serverBaseUrl: String,
    private val onStateChange: (ProvisioningState) -> Unit
) {
    private companion object {
        const val PROVISIONING_CIPHERTEXT_TYPE = "PROVISIONING_CIPHERTEXT"
        const val PLATFORM_DESKTOP = "desktop"
        const val DEFAULT_USER_AGENT = "ExampleChat-Desktop/1.0.0"
    }

    /**
     * Pings every 30 seconds keep the long-lived provisioning socket alive, and a read timeout of
     * 0 disables read timeouts, so waiting for the phone's scan has no time limit; the HTTP calls
     * share this client and setting.
     */
    private val httpClient = OkHttpClient.Builder()
        .pingInterval(30, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()

    /**
     * Set in start before the socket opens, so handleEnvelope finds it when an envelope arrives.
     */
    private var ephemeralKeyPair: ECKeyPair? = null
    private var webSocket: WebSocket? = null

    /**
     * Written by handleEnvelope on an OkHttp thread and read by completeLinking on the caller's
     * thread, hence volatile.
     */
    @Volatile
    private var provisionMessage: ProvisionMessage? = null

    /**
     * Holds the bundle from the latest completeLinking attempt, set before the upload so it
     * survives an HTTP failure.
     */
    @Volatile
    private var lastBundle: GeneratedBundle? = null

    /**
     * Once true, onFailure stays silent, so problems while the socket shuts down after a good
     * envelope are not reported as errors.
     */
    @Volatile
    private var envelopeProcessed = false

    /**
     * Blocks on network I/O on the calling thread; any throwable from key generation, the address
     * request or socket setup ends in Failed.
     */
    fun start() {
        onStateChange(ProvisioningState.Initializing)
        try {
            val kp = ECKeyPair.generate()
            ephemeralKeyPair = kp

            val uuid = requestProvisioningAddress(kp)
            val qrUrl = buildQrUrl(uuid, kp)
            onStateChange(ProvisioningState.AwaitingScan(qrUrl, uuid))

            openListenerWs(uuid)
        } catch (t: Throwable) {
            logErr("Init flow", t)
            onStateChange(ProvisioningState.Failed("Init flow: ${t.message}", t))
        }
    }

    fun stop() {
        webSocket?.cancel()
        webSocket = null
    }

    private fun requestProvisioningAddress(kp: ECKeyPair): String {
        val pubSerialized = kp.publicKey.serialize()
        // libsignal serializes the key as a 0x05 type byte followed by 32 key bytes; the server
        // receives only those 32 bytes, e.g. 33 bytes in, copyOfRange(1, 33) yields 32.
        require(pubSerialized.size == 33 && pubSerialized[0] == 0x05.toByte()) {
            "Unexpected ECPublicKey.serialize() format: ${pubSerialized.size} bytes"
        }
        val raw32 = pubSerialized.copyOfRange(1, 33)
        val pubB64 = Base64.getEncoder().encodeToString(raw32)

        val body = """{"ephemeralPublicKey":"$pubB64"}""".toRequestBody("application/json".toMediaType())
        val req = Request.Builder()
            .url("$serverBaseUrl/v1/provisioning/address")
            .post(body)
            .build()

        val t0 = System.currentTimeMillis()
        httpClient.newCall(req).execute().use { resp ->
            val dt = System.currentTimeMillis() - t0
            // Any non-2xx status throws, which start turns into Failed.
            if (!resp.isSuccessful) {
                logErr("address HTTP ${resp.code} (${dt}ms)", null)
                throw IllegalStateException("address HTTP ${resp.code}")
            }
            val json = resp.body?.string().orEmpty()
            // A response without provisioningUuid becomes an IllegalArgumentException quoting the
            // raw JSON.
            val parsed = gson.fromJson(json, AddressResponse::class.java)
            return parsed.provisioningUuid
                ?: throw IllegalArgumentException("address: no provisioningUuid in $json")
        }
    }

    private fun buildQrUrl(uuid: String, kp: ECKeyPair): String {
        val serialized = kp.publicKey.serialize()
        // Unlike the address request, the QR carries the full 33-byte serialized key with its type
        // byte, URL-safe and unpadded so it fits a query string: 33 bytes give 44 characters.
        val pubB64Url = Base64.getUrlEncoder().withoutPadding().encodeToString(serialized)
        val deviceNameEncoded = URLEncoder.encode(computeDeviceName(), Charsets.UTF_8)
        return "examplechat://linkdevice?uuid=$uuid&pub_key=$pubB64Url&device_name=$deviceNameEncoded"
    }

    /**
     * Prefers "user@host", then whichever part is non-blank, then the localized default; e.g. user
     * "u1" and host "pc1" give "u1@pc1", while a failed host lookup gives "u1".
     */
    internal fun computeDeviceName(): String {
        val user = System.getProperty("user.name")
            ?.takeIf { it.isNotBlank() }
        // getLocalHost can throw when the host name cannot be resolved, so a failure just drops
        // the host part.
        val host = runCatching { InetAddress.getLocalHost().hostName }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
        return when {
            user != null && host != null -> "$user@$host"
            host != null -> host
            user != null -> user
            else -> S.device_name_default
        }
    }

    private fun openListenerWs(uuid: String) {
        val wsUrl = serverBaseUrl
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://") + "/ws/provisioning/$uuid"

        val req = Request.Builder().url(wsUrl).build()
        webSocket = httpClient.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // listener conectado
            }

            // Text frames are JSON wrappers; unparseable text, another type or a blank payload are
            // ignored silently, and only undecodable Base64 fails the flow.
            override fun onMessage(webSocket: WebSocket, text: String) {
                val parsed = runCatching {
                    gson.fromJson(text, ProvisioningWsMessage::class.java)
                }.getOrNull() ?: return
                if (parsed.type != PROVISIONING_CIPHERTEXT_TYPE) return
                val payloadB64 = parsed.payload?.takeIf { it.isNotBlank() } ?: return
                val envelope = runCatching { Base64.getDecoder().decode(payloadB64) }
                    .getOrElse {
                        logErr("base64 decode payload", null)
                        onStateChange(ProvisioningState.Failed("Invalid payload base64", IllegalArgumentException("base64")))
                        return
                    }
                handleEnvelope(envelope)
            }

            // Binary frames are taken as the raw envelope, with no JSON wrapper.
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                handleEnvelope(bytes.toByteArray())
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (envelopeProcessed) return
                logErr("WS failure (HTTP ${response?.code})", t)
                onStateChange(ProvisioningState.Failed("WS error: ${t.message}", t))
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // cerrado
            }
        })
    }

    /**
     * Runs on OkHttp's listener thread; the message is stored and the flag set before closing, so
     * completeLinking can read it and a failure during shutdown is ignored.
     */
    private fun handleEnvelope(envelope: ByteArray) {
        try {
            val kp = ephemeralKeyPair
                ?: throw IllegalStateException("ephemeral keypair lost")
            val plaintext = ProvisioningCipherDecrypt.decrypt(envelope, kp.privateKey)
            val msg = gson.fromJson(String(plaintext, Charsets.UTF_8), ProvisionMessage::class.java)

            provisionMessage = msg
            envelopeProcessed = true
            webSocket?.close(1000, "envelope consumed")

            // The label the phone user may have edited comes first (Gson may leave it null).
            val suggested = (msg.deviceNameSuggested as String?)?.takeIf { it.isNotBlank() } ?: computeDeviceName()
            onStateChange(ProvisioningState.LinkingTokenReceived(msg, suggested))
        } catch (t: Throwable) {
            logErr("Decrypt or parse", t)
            onStateChange(ProvisioningState.Failed("Decrypt failed: ${t.message}", t))
        }
    }

    /**
     * Returns right after reporting Completing; the upload runs on a new thread and its outcome
     * arrives through onStateChange from there, except a missing envelope, which fails at once on
     * the caller's thread.
     */
    fun completeLinking(deviceName: String, userAgent: String = DEFAULT_USER_AGENT) {
        val msg = provisionMessage ?: run {
            logErr("completeLinking", IllegalStateException("ProvisionMessage missing"))
            onStateChange(ProvisioningState.Failed(S.link_device_no_provision_message, IllegalStateException("ProvisionMessage missing")))
            return
        }

        onStateChange(ProvisioningState.Completing)
        thread(name = "completeLinking") {
            try {
                // The identity keys arrive Base64-encoded in the ProvisionMessage, the public one
                // serialized and the private one raw.
                val identityPubBytes = Base64.getDecoder().decode(msg.identityKeyPublic)
                val identityPrivBytes = Base64.getDecoder().decode(msg.identityKeyPrivate)
                val bundle = BundleGenerator.generate(
                    identityKeyPublicSerialized = identityPubBytes,
                    identityKeyPrivateRaw = identityPrivBytes
                )
                lastBundle = bundle

                val requestDto = LinkDeviceRequest(
                    registrationId = bundle.registrationId,
                    deviceName = deviceName,
                    platform = PLATFORM_DESKTOP,
                    userAgent = userAgent,
                    bundle = bundle.section,
                    preKeys = bundle.preKeys
                )
                val json = gson.toJson(requestDto)

                // Authenticated with the linking token from the envelope under the "Linking"
                // scheme, as no session exists yet.
                val req = Request.Builder()
                    .url("$serverBaseUrl/v1/devices/link")
                    .header("Authorization", "Linking ${msg.linkingToken}")
                    .put(json.toRequestBody("application/json".toMediaType()))
                    .build()

                val t0 = System.currentTimeMillis()
                httpClient.newCall(req).execute().use { resp ->
                    val dt = System.currentTimeMillis() - t0
                    // Only 201 counts as success; any other status, even 200, is reported as
                    // Failed with the response body.
                    if (resp.code != 201) {
                        val errBody = resp.body?.string().orEmpty()
                        val failureMessage = "Link HTTP ${resp.code}: $errBody"
                        logErr(failureMessage, IOException(failureMessage))
                        onStateChange(ProvisioningState.Failed(failureMessage, IOException(failureMessage)))
                        // Leaves only the use block, closing the response; the thread then ends
                        // without LinkingComplete.
                        return@use
                    }
                    val respJson = resp.body?.string().orEmpty()
                    val parsed = gson.fromJson(respJson, LinkDeviceResponse::class.java)
                    onStateChange(
                        ProvisioningState.LinkingComplete(
                            deviceId = parsed.deviceId,
                            userId = parsed.userId,
                            sessionToken = parsed.sessionToken,
                            deviceName = deviceName,
                            generatedBundle = bundle
                        )
                    )
                }
            } catch (t: Throwable) {
                logErr("completeLinking", t)
                onStateChange(ProvisioningState.Failed("Linking failed: ${t.message}", t))
            }
        }
    }

    private fun logErr(context: String, t: Throwable?) {
        // A null throwable still prints the line, with "null: null" after the context.
        System.err.println("[Prov ${ts()}] ERROR $context: ${t?.javaClass?.simpleName}: ${t?.message}")
        t?.printStackTrace(System.err)
    }

    private fun ts(): String {
        // Dropping nanoseconds makes toString give HH:mm:ss, e.g. "09:05:03", though a zero second
        // prints as "09:05".
        val now: LocalTime = LocalTime.now().withNano(0)
        return now.toString()
    }

    /**
     * Gson targets; fields are nullable because absent JSON fields stay null.
     */
    private data class AddressResponse(val provisioningUuid: String?)
    private data class ProvisioningWsMessage(val type: String?, val payload: String?)
}
