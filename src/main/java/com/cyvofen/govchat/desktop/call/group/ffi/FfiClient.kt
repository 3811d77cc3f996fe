package com.cyvofen.govchat.desktop.call.group.ffi

import com.google.protobuf.ByteString
import com.sun.jna.CallbackThreadInitializer
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import livekit.proto.E2Ee
import livekit.proto.Ffi
import livekit.proto.Room

/**
 * Client FFI JNA de bas niveau : des requêtes protobuf synchrones (exécutées
 * sur un thread dédié) et un callback d'événements qui tourne
 * sur un thread natif. Les événements asynchrones qui complètent un
 * [connect]/[disconnect] sont routés par ids vers des `CompletableFuture` ;
 * tout événement est aussi relayé aux [addListener] enregistrés.
 */
object FfiClient {
    // Exécuteur mono-thread dédié à tous les appels natifs de requête et de libération.
    private val ops: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "livekit-ffi-ops").apply { isDaemon = true }
    }

    /**
     * Resolved on first use, so the native library is loaded only when a request, drop or
     * initialization actually runs.
     */
    private val lib: FfiLib by lazy { FfiNativeLoader.lib }

    // Garder une référence forte est OBLIGATOIRE : un Callback JNA peut être
    // collecté par le GC quand plus aucun objet Java ne le référence → crash natif.
    // On le retient au niveau objet.
    private val eventCallback: FfiLib.FfiEventCallback = FfiLib.FfiEventCallback { data, len ->
        onNativeEvent(data, len)
    }

    /**
     * Keyed by the asyncId from the synchronous response; entries live only while a caller waits
     * inside connect, so late events find no future and are dropped.
     */
    private val pendingConnect = ConcurrentHashMap<Long, CompletableFuture<Room.ConnectCallback>>()
    private val pendingDisconnect = ConcurrentHashMap<Long, CompletableFuture<Room.DisconnectCallback>>()
    private val listeners = CopyOnWriteArrayList<(Ffi.FfiEvent) -> Unit>()

    /**
     * Volatile so the early return in ensureInitialized sees a completed initialization from other
     * threads without taking the lock.
     */
    @Volatile
    private var initialized = false

    // Identité SDK annoncée au serveur LiveKit.
    private const val SDK_NAME = "examplechat-desktop"
    /**
     * Sent to the server with SDK_NAME as the SDK identity.
     */
    private const val SDK_VERSION = "1.1.1"
    /**
     * Must match the salt used by other participants, or derived frame keys differ and media
     * cannot be decrypted.
     */
    private const val E2EE_RATCHET_SALT = "LKFrameEncryptionKey"

    /** Initialise le SDK FFI une seule fois (chargement natif + callback). */
    @Synchronized
    fun ensureInitialized() {
        if (initialized) return
        // Registered before initialize so the first native callback thread is already attached as
        // a daemon named livekit-ffi-cb.
        Native.setCallbackThreadInitializer(
            eventCallback,
            CallbackThreadInitializer(true, false, "livekit-ffi-cb")
        )
        lib.livekit_ffi_initialize(eventCallback, false, SDK_NAME, SDK_VERSION)
        // Set only after initialize returns; if it throws, a later call retries.
        initialized = true
    }

    /** Écoute tous les FfiEvent. */
    fun addListener(listener: (Ffi.FfiEvent) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (Ffi.FfiEvent) -> Unit) {
        listeners.remove(listener)
    }

    /** Libère un handle FFI de façon asynchrone sur le thread dédié (erreurs ignorées). */
    fun dropHandle(handleId: Long) {
        // Queued behind pending requests on the same thread, so a drop never overtakes a request
        // submitted earlier.
        ops.execute { runCatching { lib.livekit_ffi_drop_handle(handleId) } }
    }

    /** Envoie une requête sur le thread dédié et renvoie la réponse synchrone (bloque le thread appelant). */
    fun request(req: Ffi.FfiRequest): Ffi.FfiResponse = ops.submit(java.util.concurrent.Callable<Ffi.FfiResponse> {
        val bytes = req.toByteArray()
        val mem = Memory(bytes.size.toLong())
        mem.write(0, bytes, 0, bytes.size)
        val resPtr = PointerByReference()
        val resLen = LongByReference()
        // The returned handle owns the response buffer; the bytes must be copied out before the
        // handle is dropped.
        val handle = lib.livekit_ffi_request(mem, bytes.size.toLong(), resPtr, resLen)
        val len = resLen.value.toInt()
        val respBytes = resPtr.value.getByteArray(0, len)
        // Dropped after getByteArray copied the bytes, so parseFrom reads Java memory, not freed
        // native memory.
        lib.livekit_ffi_drop_handle(handle)
        Ffi.FfiResponse.parseFrom(respBytes)
    }).get()

    /**
     * Se connecte à un salon LiveKit. Bloque jusqu'à ce que le callback de
     * connexion arrive (lève une exception au timeout). Active l'E2EE si [e2eeKeyB64] est fourni.
     */
    fun connect(
        url: String,
        token: String,
        e2eeKeyB64: String? = null,
        timeoutMs: Long = 15_000
    ): Room.ConnectCallback {
        ensureInitialized()
        val options = Room.RoomOptions.newBuilder().setAutoSubscribe(true)
        if (e2eeKeyB64 != null) {
            options.encryption = e2eeOptions(e2eeKeyB64)
        }
        val req = Ffi.FfiRequest.newBuilder()
            .setConnect(
                Room.ConnectRequest.newBuilder()
                    .setUrl(url)
                    .setToken(token)
                    .setOptions(options)
            )
            .build()

        // Created before the request but only registered after it returns.
        val future = CompletableFuture<Room.ConnectCallback>()
        val resp = request(req)
        if (!resp.hasConnect()) {
            throw IllegalArgumentException("FfiResponse sans ConnectResponse : ${resp.messageCase}")
        }
        // The connect event can arrive on the callback thread before this put; in that case it
        // finds no future and the wait ends in a timeout.
        pendingConnect[resp.connect.asyncId] = future
        return try {
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            // Removed on success, timeout or interruption so the map does not keep abandoned
            // futures.
            pendingConnect.remove(resp.connect.asyncId)
        }
    }

    /** Déconnecte du salon ; renvoie null si la réponse est absente, en erreur ou hors délai. */
    fun disconnect(roomHandle: Long, timeoutMs: Long = 10_000): Room.DisconnectCallback? {
        val req = Ffi.FfiRequest.newBuilder()
            .setDisconnect(Room.DisconnectRequest.newBuilder().setRoomHandle(roomHandle))
            .build()
        val future = CompletableFuture<Room.DisconnectCallback>()
        val resp = request(req)
        if (!resp.hasDisconnect()) return null
        pendingDisconnect[resp.disconnect.asyncId] = future
        return try {
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            // Timeout, interruption and completion errors all collapse to null, unlike connect
            // which rethrows.
            null
        } finally {
            pendingDisconnect.remove(resp.disconnect.asyncId)
        }
    }

    /** (Re)pousse la clé E2EE partagée dans le salon ; les erreurs sont ignorées. */
    fun setSharedKey(roomHandle: Long, keyB64: String) {
        val req = Ffi.FfiRequest.newBuilder()
            .setE2Ee(
                E2Ee.E2eeRequest.newBuilder().setRoomHandle(roomHandle).setSetSharedKey(
                    E2Ee.SetSharedKeyRequest.newBuilder()
                        .setSharedKey(sharedKeyBytes(keyB64))
                        .setKeyIndex(0)
                )
            )
            .build()
        // Failures, including a response without an E2EE result, are swallowed; callers get no
        // signal that the key was not applied.
        runCatching { request(req) }
    }

    private fun e2eeOptions(keyB64: String): E2Ee.E2eeOptions = E2Ee.E2eeOptions.newBuilder()
        .setEncryptionType(E2Ee.EncryptionType.GCM)
        .setKeyProviderOptions(
            E2Ee.KeyProviderOptions.newBuilder()
                .setSharedKey(sharedKeyBytes(keyB64))
                .setRatchetSalt(ByteString.copyFromUtf8(E2EE_RATCHET_SALT))
                .setRatchetWindowSize(16)
                .setFailureTolerance(-1)
                .setKeyRingSize(16)
                .setKeyDerivationFunction(E2Ee.KeyDerivationFunction.PBKDF2)
        ).build()

    // La clé partagée est l'encodage UTF-8 de la chaîne Base64 (pas son décodage Base64).
    private fun sharedKeyBytes(keyB64: String): ByteString = ByteString.copyFromUtf8(keyB64)

    /**
     * Runs on a native thread; any exception here would cross into native code, hence the early
     * returns and runCatching.
     */
    private fun onNativeEvent(data: Pointer?, len: Long) {
        if (data == null || len <= 0) return
        val bytes = data.getByteArray(0, len.toInt())
        // Undecodable payloads are ignored rather than reaching pendings or listeners.
        val event = runCatching { Ffi.FfiEvent.parseFrom(bytes) }.getOrNull() ?: return
        if (event.hasConnect()) {
            pendingConnect[event.connect.asyncId]?.complete(event.connect)
        } else if (event.hasDisconnect()) {
            pendingDisconnect[event.disconnect.asyncId]?.complete(event.disconnect)
        }
        // Listeners run after the futures complete; one throwing listener does not stop the
        // others.
        listeners.forEach { runCatching { it(event) } }
    }
}
