package com.cyvofen.govchat.desktop.chat

import com.google.gson.Gson
import com.cyvofen.govchat.data.remote.model.AdhocCallInfoDTO
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.min
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Client WebSocket brut vers le relais (`/ws`), protocole JSON.
 */
class ChatWebSocketClient(
    private val serverBaseUrl: String,
    @Volatile private var sessionToken: String,
    private val userId: String,
    private val deviceName: String,
    private val onEvent: (ChatWsEvent) -> Unit,
) {

    /**
     * One Gson instance both encodes every outgoing map and decodes each incoming text frame into
     * WsFrame.
     */
    private val gson = Gson()
    /**
     * The 15-second ping lets OkHttp detect a dead connection. A read timeout of 0 disables the
     * read timeout, so an idle socket with no traffic is not closed.
     */
    private val httpClient = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    /**
     * This is the socket currently in use. Each connect replaces it and stop clears it. Every send
     * method uses a safe call, so while it is null nothing is sent.
     */
    @Volatile private var webSocket: WebSocket? = null
    /**
     * Guards start against running twice. It also gates both the watchdog loop and every reconnect
     * attempt.
     */
    private val running = AtomicBoolean(false)
    /**
     * Drives the exponential backoff in scheduleReconnect. It is reset on a successful open and
     * when a wake is detected.
     */
    @Volatile private var retryCount = 0

    /**
     * A blank token is ignored and the current one kept. The new value only takes effect at the
     * next connect, because that is where the header is built.
     */
    fun updateSessionToken(nouveau: String) {
        if (nouveau.isNotBlank()) sessionToken = nouveau
    }

    fun start() {
        // getAndSet makes a second start a no-op while the client is already running.
        if (running.getAndSet(true)) return
        startWakeWatchdog()
        connect()
    }

    fun stop() {
        // Clearing running before close means the resulting onClosed/onFailure calls
        // scheduleReconnect, which then returns without reconnecting.
        running.set(false)
        webSocket?.close(1000, "client stop")
        webSocket = null
    }

    /**
     * recording selects RECORDING over TYPING, and starting selects the START payload over STOP.
     */
    fun sendActivity(recipientId: String, recording: Boolean, starting: Boolean) {
        val msg = mapOf(
            "type" to (if (recording) "RECORDING" else "TYPING"),
            "recipientId" to recipientId,
            "payload" to (if (starting) "START" else "STOP"),
        )
        webSocket?.send(gson.toJson(msg))
    }

    fun sendCallSignaling(
        recipientId: String,
        type: String,
        payload: String,
        isVideo: Boolean = false,
        renegotiation: Boolean = false,
        recipientDeviceId: Int = 0,
        preconnect: Boolean = false,
    ) {
        // Optional keys are left out rather than sent with default values. A recipientDeviceId of
        // 0 or below means no device is targeted.
        val msg = buildMap {
            put("type", type)
            put("recipientId", recipientId)
            put("payload", payload)
            put("isVideo", isVideo)
            put("renegotiation", renegotiation)
            if (recipientDeviceId > 0) put("recipientDeviceId", recipientDeviceId)
            if (preconnect) put("preconnect", true)
        }
        webSocket?.send(gson.toJson(msg))
    }

    fun sendAckDelivered(senderId: String, messageId: String) {
        val ack = mapOf("type" to "ACK_DELIVERED", "senderId" to senderId, "messageId" to messageId)
        webSocket?.send(gson.toJson(ack))
    }

    fun sendMessageDelete(messageId: String, recipientId: String?, groupId: String?) {
        val msg = mutableMapOf("type" to "MESSAGE_DELETE", "messageId" to messageId)
        // groupId wins when both are given. If both are null, the frame carries only type and
        // messageId.
        if (groupId != null) msg["groupId"] = groupId else if (recipientId != null) msg["recipientId"] = recipientId
        webSocket?.send(gson.toJson(msg))
    }

    fun sendAckRead(senderId: String, messageId: String) {
        val ack = mapOf("type" to "ACK_READ", "senderId" to senderId, "messageId" to messageId)
        webSocket?.send(gson.toJson(ack))
    }

    // ── Connexion ────────────────────────────────────────────────────────────

    private fun connect() {
        val wsUrl = serverBaseUrl
            .replaceFirst("https://", "wss://", ignoreCase = false)
            .replaceFirst("http://", "ws://", ignoreCase = false) + "/ws"

        // The token is read on every connect, so reconnects pick up a value set by
        // updateSessionToken.
        val request = Request.Builder()
            .url(wsUrl)
            .header("Authorization", "Bearer $sessionToken")
            .header("User-Agent", "omniiaSec-desktop/1.1.1")
            .build()

        // Emitted before every attempt, including reconnects.
        onEvent(ChatWsEvent.Connecting)

        webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                // Resetting here makes the next loss start again at the 1-second backoff.
                retryCount = 0
                onEvent(ChatWsEvent.Connected)
                // REGISTER is the first frame sent after open and identifies this user and device
                // to the relay.
                val register = mapOf("type" to "REGISTER", "userId" to userId, "deviceName" to deviceName)
                ws.send(gson.toJson(register))
            }

            override fun onMessage(ws: WebSocket, text: String) {
                // Unparseable text is dropped, and parsed frames without a type are not forwarded
                // either.
                val frame = runCatching { gson.fromJson(text, WsFrame::class.java) }.getOrNull() ?: return
                if (frame.type != null) onEvent(ChatWsEvent.Frame(frame))
            }

            // OkHttp invokes these callbacks on its own threads, so onEvent runs off the caller's
            // thread.
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                logErr("WS failure (HTTP ${response?.code})", t)
                onEvent(ChatWsEvent.Disconnected(t.message ?: "failure"))
                scheduleReconnect(ws)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                onEvent(ChatWsEvent.Disconnected(reason.ifBlank { "closed $code" }))
                scheduleReconnect(ws)
            }
        })
    }

    /** Détecte un réveil de veille → reconnexion forcée. */
    private fun startWakeWatchdog() {
        // A daemon thread, so it does not keep the JVM alive. It exits at the first tick after
        // running becomes false.
        thread(isDaemon = true, name = "chat-ws-wake-watchdog") {
            var last = System.currentTimeMillis()
            while (running.get()) {
                try { Thread.sleep(WATCHDOG_TICK_MS) } catch (e: InterruptedException) { break }
                val now = System.currentTimeMillis()
                // Ticks are 5 s apart. A gap such as 65000 ms, above the 20000 ms limit, means the
                // process was suspended for a while, for example by system sleep.
                val elapsed = now - last
                last = now
                if (elapsed > WAKE_GAP_MS && running.get()) {
                    System.err.println("[WS] réveil détecté (gap ${elapsed}ms) — reconnexion forcée")
                    retryCount = 0
                    // Cancelling makes OkHttp report onFailure, which schedules a reconnect.
                    // Because retryCount is now 0, that reconnect waits 1 s.
                    runCatching { webSocket?.cancel() }
                }
            }
        }
    }

    private fun scheduleReconnect(lost: WebSocket) {
        if (!running.get()) return
        // Delay is 1000 × 2^min(retryCount, 5), capped at 30000: retries 0 to 4 give 1, 2, 4, 8
        // and 16 s, and from 5 on 32 s is capped to 30 s.
        val backoffMs = min(MAX_BACKOFF_MS, INITIAL_BACKOFF_MS * (1L shl min(retryCount, 5)))
        retryCount++
        thread(name = "chat-ws-reconnect") {
            // The sleep happens on this separate thread, so the OkHttp callback thread is not
            // blocked.
            Thread.sleep(backoffMs)
            // Only the socket in use is replaced: after a stop and start another one already is.
            if (running.get() && webSocket === lost) connect()
        }
    }

    /**
     * Writes to stderr only, with the exception class and message; when t is null, both print as
     * null.
     */
    private fun logErr(context: String, t: Throwable?) {
        System.err.println("ERROR $context: ${t?.javaClass?.simpleName}: ${t?.message}")
    }

    // ── Trames WebSocket ─────────────────────────────────────────────────────

    data class WsFrame(
        val type: String? = null,
        val senderId: String? = null,
        val senderDeviceId: Int = 0,
        val recipientDeviceId: Int = 0,
        val messageId: String? = null,
        val groupId: String? = null,
        val payload: String? = null,
        val timestamp: Long = 0,
        val ttlMs: Long = 0,
        val isVideo: Boolean = false,
        val renegotiation: Boolean = false,
        val preconnect: Boolean = false,
        val statusUpdate: StatusUpdate? = null,
        val callEvent: CallEvent? = null,
        val adhocInfo: AdhocCallInfoDTO? = null,
    )

    /** Statut en ligne / hors ligne d'un utilisateur. */
    data class StatusUpdate(
        val userId: String? = null,
        val displayName: String? = null,
        val isOnline: Boolean = false,
    )

    /**
     * Every parameter has a default, so a no-arg constructor exists. Gson uses it, and fields
     * missing from the JSON keep these defaults.
     */
    data class CallEvent(
        val callId: String? = null,
        val isVideo: Boolean = false,
        val isGroup: Boolean = false,
        val groupId: String? = null,
        val initiatorId: String? = null,
        val recipientId: String? = null,
        val status: String? = null,
        val duration: Int = 0,
    )

    private companion object {
        private const val INITIAL_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 30_000L
        private const val WATCHDOG_TICK_MS = 5_000L
        /**
         * Four ticks long, so normal scheduling jitter does not trigger a forced reconnect.
         */
        private const val WAKE_GAP_MS = 20_000L
    }
}
