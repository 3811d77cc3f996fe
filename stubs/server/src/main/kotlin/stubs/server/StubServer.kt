// STAND-IN FOR THE REAL GOVCHAT SERVER, which cannot be had. A small working replacement that
// listens on 127.0.0.1 only, keeps all its state in memory (lost on stop) and serves exactly the
// endpoints and WebSocket frames the desktop client calls and reads. Not the real server.
//
// Start it:  mvn -q -B test-compile exec:java -Dexec.classpathScope=test
//              -Dmain.class=stubs.server.StubServerKt -Dexec.args="8088 [latestVersion [minVersion]]"
//            (the pom's exec configuration reads its main class from the main.class property)
// In tests:  val s = StubServer(); val port = s.start(); ... "http://127.0.0.1:$port" ...; s.stop()
//
// Bearer session tokens per device; ids of users, groups and calls are canonical UUIDs.
// For the phone's part of linking (bodies are the 002 DTOs):
//   POST /v1/auth/register                RegisterRequest -> AuthResponse{status,userId,token}
//                                         (device 1 of a new account; its identity key comes
//                                          from preKeyBundle, else from PUT /v1/keys/signed;
//                                          a taken pseudonym with its password re-registers the
//                                          account: new identity key, old devices dropped)
//   GET  /v1/devices/provisioning/code    (Bearer) -> ProvisioningCodeResponse{linkingToken,expiresAt}
//   PUT  /v1/provisioning/{uuid}          (Bearer) ProvisioningCiphertextRequest{ciphertext}
//                                         -> 200 sent to the desktop's socket, 202 held until it
//                                            connects; 404 unknown, 409 used, 410 expired uuid
// The desktop's side: POST /v1/provisioning/address, WS /ws/provisioning/{uuid} (text frame
// {"type":"PROVISIONING_CIPHERTEXT","payload":<ciphertext>}), PUT /v1/devices/link with
// "Authorization: Linking <token>" -> 201 LinkDeviceResponse (a token works once).
// Other routes: POST /v1/auth/refresh, GET /v1/devices, GET /v1/devices/{userId}/ids,
// GET /v1/users/{id}, PUT /v1/profile, DELETE /v1/account, /v1/keys..., /v1/sealed-sender/trust-root,
// GET /v1/auth/sender-certificate, PUT /v1/messages/{recipientId}, PUT /v1/messages/multi_recipient,
// /v1/media/upload|download/{id}, /v1/groups..., /v1/invite..., /v1/block/{userId},
// /v1/groupcall/{groupId}..., /v1/adhoc-call..., GET /v1/webrtc/credentials, WS /ws.
// Group and ad-hoc call answers carry lkUrl (setting, default ws://127.0.0.1:7880) and a
// LiveKit-style HS256 JWT (key "devkey", secret "secret", sub = user id, video.room = roomName).
package stubs.server

import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.request.path
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.utils.io.toByteArray
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.Timer
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.fixedRateTimer
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The server stand-in. [start] binds 127.0.0.1:[port] (0 = a free port) and returns the port.
 * [latestVersion]/[minVersion] go out in SERVER_INFO; [callPreconnect] sends SERVER_CAPS.
 */
class StubServer(
    private val port: Int = 0,
    val latestVersion: String? = "1.1.1",
    val minVersion: String? = null,
    val lkUrl: String = "ws://127.0.0.1:7880",
    val callPreconnect: Boolean = false,
    val redeliverAfterMs: Long = 20_000,
    val tokenTtlMs: Long = 24 * 3600_000L,
    private val stunPortSetting: Int = 0,
) {
    val state = State(this)
    private var server: EmbeddedServer<*, *>? = null
    private var stun: Stun? = null
    private var timer: Timer? = null
    var boundPort = 0
        private set
    val stunPort: Int get() = stun?.port ?: 0
    val baseUrl: String get() = "http://127.0.0.1:$boundPort"

    fun start(): Int {
        stun = Stun(stunPortSetting).also { it.start() }
        val s = embeddedServer(Netty, port = port, host = "127.0.0.1") { module() }.start(wait = false)
        server = s
        boundPort = runBlocking { s.engine.resolvedConnectors().first().port }
        timer = fixedRateTimer("stub-redeliver", daemon = true, period = minOf(redeliverAfterMs, 5_000L)) {
            synchronized(state) { state.redeliver() }
        }
        return boundPort
    }

    fun stop() {
        timer?.cancel()
        server?.stop(100, 1_000)
        stun?.close()
        server = null
    }

    private fun Application.module() {
        install(WebSockets)
        // Sockets are refused before the upgrade: /ws without a valid Bearer, unknown provisioning uuids.
        intercept(ApplicationCallPipeline.Plugins) {
            val call = context
            val path = call.request.path()
            val refused = synchronized(state) {
                when {
                    path == "/ws" -> state.device(call.request.headers["Authorization"]) == null
                    path.startsWith("/ws/provisioning/") -> !state.provisioningKnown(path.removePrefix("/ws/provisioning/"))
                    else -> false
                }
            }
            if (refused) {
                call.respond(if (path == "/ws") HttpStatusCode.Unauthorized else HttpStatusCode.NotFound)
                finish()
            }
        }
        routing {
            val get = HttpMethod.Get; val post = HttpMethod.Post; val put = HttpMethod.Put
            val delete = HttpMethod.Delete; val patch = HttpMethod.Patch
            open(post, "/v1/auth/register") { register(it) }
            open(post, "/v1/auth/refresh") { refresh(it) }
            api(get, "/v1/auth/sender-certificate") { d, _ -> senderCertificate(d) }
            open(get, "/v1/sealed-sender/trust-root") { trustRoot() }
            api(get, "/v1/users/{id}") { d, r -> user(d, r) }
            api(put, "/v1/profile") { d, r -> profile(d, r) }
            api(delete, "/v1/account") { d, _ -> deleteAccount(d) }

            api(get, "/v1/devices") { d, _ -> devices(d) }
            api(get, "/v1/devices/{userId}/ids") { d, r -> deviceIds(d, r) }
            api(get, "/v1/devices/provisioning/code") { d, _ -> linkingCode(d) }
            open(put, "/v1/devices/link") { link(it) }
            open(post, "/v1/provisioning/address") { provisioningAddress(it) }
            api(put, "/v1/provisioning/{uuid}") { d, r -> provisioningPut(d, r) }

            api(get, "/v1/keys/count") { d, _ -> keysCount(d) }
            api(post, "/v1/keys") { d, r -> keysUpload(d, r) }
            api(put, "/v1/keys/signed") { d, r -> keysSigned(d, r) }
            api(get, "/v1/keys/{userId}/all") { d, r -> keysAll(d, r) }
            api(get, "/v1/keys/{userId}/{deviceId}") { d, r -> keysOne(d, r) }

            api(put, "/v1/messages/multi_recipient") { d, r -> sendMultiRecipient(d, r) }
            api(put, "/v1/messages/{recipientId}") { d, r -> send(d, r) }

            api(post, "/v1/media/upload", multipart = true) { d, r -> upload(d, r) }
            api(get, "/v1/media/download/{fileId}") { d, r -> download(d, r) }

            api(get, "/v1/groups") { d, _ -> groupsList(d) }
            api(post, "/v1/groups/create") { d, r -> groupCreate(d, r) }
            api(get, "/v1/groups/{gid}/members") { d, r -> groupMembers(d, r) }
            api(post, "/v1/groups/{gid}/members") { d, r -> groupAdd(d, r) }
            api(delete, "/v1/groups/{gid}/members/{uid}") { d, r -> groupRemove(d, r) }
            api(patch, "/v1/groups/{gid}/call-policy") { d, r -> groupCallPolicy(d, r) }
            api(patch, "/v1/groups/{gid}/members/{uid}/role") { d, r -> groupRole(d, r) }

            api(post, "/v1/invite") { d, r -> inviteCreate(d, r) }
            api(get, "/v1/invite/{token}") { d, r -> inviteResolve(d, r) }
            api(delete, "/v1/invite/{token}") { d, r -> inviteRevoke(d, r) }
            api(post, "/v1/block/{userId}") { d, r -> block(d, r, true) }
            api(delete, "/v1/block/{userId}") { d, r -> block(d, r, false) }
            api(get, "/v1/block/{userId}") { d, r -> block(d, r, null) }

            api(post, "/v1/groupcall/{gid}") { d, r -> groupCallStart(d, r) }
            api(get, "/v1/groupcall/{gid}") { d, r -> groupCallStatus(d, r) }
            api(post, "/v1/groupcall/{gid}/join") { d, r -> callJoin(d, r) }
            api(post, "/v1/groupcall/{gid}/leave") { d, r -> callLeave(d, r) }
            api(post, "/v1/groupcall/{gid}/moderation/{action}") { d, r -> moderation(d, r) }
            api(post, "/v1/adhoc-call") { d, r -> adhocCreate(d, r) }
            api(post, "/v1/adhoc-call/{gid}/join") { d, r -> callJoin(d, r) }
            api(post, "/v1/adhoc-call/{gid}/decline") { d, r -> adhocDecline(d, r) }
            api(post, "/v1/adhoc-call/{gid}/invite") { d, r -> adhocInvite(d, r) }
            api(post, "/v1/adhoc-call/{gid}/leave") { d, r -> callLeave(d, r) }
            api(delete, "/v1/adhoc-call/{gid}") { d, r -> adhocEnd(d, r) }
            api(get, "/v1/webrtc/credentials") { _, _ -> iceServers() }

            webSocket("/ws") {
                val d = synchronized(state) { state.device(call.request.headers["Authorization"]) }
                    ?: return@webSocket close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unauthorized"))
                pump { c, text -> state.onFrame(d, c, text) }.let { c -> synchronized(state) { state.onClose(d, c) } }
            }
            webSocket("/ws/provisioning/{uuid}") {
                val uuid = call.parameters["uuid"]!!
                pump(onOpen = { c -> if (!state.provisioningOpen(uuid, c)) c.close() }) { _, _ -> }
                    .let { c -> synchronized(state) { state.provisioningClose(uuid, c) } }
            }
        }
    }

    /** Runs one socket: a writer draining its queue, the reader handing text frames to [onText] under the lock. */
    private suspend fun DefaultWebSocketServerSession.pump(onOpen: (Conn) -> Unit = {}, onText: (Conn, String) -> Unit): Conn {
        val out = Channel<String>(Channel.UNLIMITED)
        val c = Conn(out) { launch { close(CloseReason(CloseReason.Codes.NORMAL, "closed by server")) } }
        val writer = launch { for (t in out) send(Frame.Text(t)) }
        synchronized(state) { onOpen(c) }
        try {
            for (f in incoming) if (f is Frame.Text) {
                val text = f.readText()
                synchronized(state) { runCatching { onText(c, text) }.onFailure { System.err.println("[stub] frame: $it") } }
            }
        } finally {
            out.close()
            writer.cancel()
        }
        return c
    }

    private fun Route.open(method: HttpMethod, path: String, h: State.(Req) -> Reply) = handler(method, path, false, false) { _, r -> h(r) }

    private fun Route.api(method: HttpMethod, path: String, multipart: Boolean = false, h: State.(Device, Req) -> Reply) =
        handler(method, path, true, multipart) { d, r -> h(d!!, r) }

    private fun Route.handler(method: HttpMethod, path: String, auth: Boolean, multipart: Boolean, h: State.(Device?, Req) -> Reply) {
        route(path, method) {
            handle {
                val bytes = if (multipart) filePart(call) else call.receive<ByteArray>()
                val params = call.parameters.entries().associate { it.key to it.value.firstOrNull() }
                val req = Req(bytes, params, call.request.headers["Authorization"])
                val reply = synchronized(state) {
                    val d = if (auth) state.device(req.authz) else null
                    if (auth && d == null) err(401, "unauthorized")
                    else runCatching { state.h(d, req) }.getOrElse { err(400, "bad request: $it") }
                }
                val status = HttpStatusCode.fromValue(reply.status)
                if (reply.bytes != null) call.respondBytes(reply.bytes, ContentType.Application.OctetStream, status)
                else call.respondText(reply.body, ContentType.parse(reply.type), status)
            }
        }
    }

    private suspend fun filePart(call: io.ktor.server.application.ApplicationCall): ByteArray {
        var bytes = ByteArray(0)
        call.receiveMultipart(formFieldLimit = 1L shl 30).forEachPart { part ->
            if (part is PartData.FileItem && part.name == "file") bytes = part.provider().toByteArray()
            part.dispose()
        }
        return bytes
    }
}

/** `main(port [latestVersion [minVersion]])`: runs the stand-in on 127.0.0.1 until killed. */
fun main(args: Array<String>) {
    val s = StubServer(
        port = args.getOrNull(0)?.toIntOrNull() ?: 8088,
        latestVersion = args.getOrNull(1) ?: "1.1.1",
        minVersion = args.getOrNull(2),
    )
    val port = s.start()
    println("Server stand-in (not the real server) on http://127.0.0.1:$port, STUN on udp 127.0.0.1:${s.stunPort}")
    Runtime.getRuntime().addShutdownHook(Thread { s.stop() })
    CountDownLatch(1).await()
}
