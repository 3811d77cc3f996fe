package com.cyvofen.govchat.desktop.call.group.ffi

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.ptr.LongByReference
import com.sun.jna.ptr.PointerByReference

/**
 * Surface JNA minimale du pont C FFI du SDK Rust LiveKit
 * (`livekit-ffi` → `liblivekit_ffi.so` / `.dll`).
 *
 * Toute la communication se fait en messages protobuf `FfiRequest`
 * / `FfiResponse` / `FfiEvent`. On ne déclare donc que 4 fonctions d'enveloppe :
 *
 * - `livekit_ffi_initialize(callback, captureLogs, sdk, sdkVersion)` : enregistre le callback
 *   d'événements asynchrones (à appeler une fois au démarrage).
 * - `livekit_ffi_request(data, len, &resPtr, &resLen)` : envoie une requête
 *   protobuf synchrone, renvoie un handle de réponse à libérer.
 * - `livekit_ffi_drop_handle(handle)` : libère un handle FFI (réponse, source…).
 * - `livekit_ffi_dispose()` : ferme le SDK.
 */
interface FfiLib : Library {
    /** Enregistre [callback], qui reçoit `(data, len)` via [FfiEventCallback]. */
    fun livekit_ffi_initialize(
        callback: FfiEventCallback,
        captureLogs: Boolean,
        sdk: String,
        sdkVersion: String
    )

    /** Renvoie le handle de réponse ; len écrit dans [resLen]. */
    fun livekit_ffi_request(
        data: Pointer,
        len: Long,
        resPtr: PointerByReference,
        resLen: LongByReference
    ): Long

    /**
     * Boolean result is ignored by every caller shown.
     */
    fun livekit_ffi_drop_handle(handleId: Long): Boolean

    /**
     * Not called from FfiClient; the callback stays registered for the process lifetime.
     */
    fun livekit_ffi_dispose()

    /**
     * Callback C : reçoit un message `FfiEvent` protobuf sérialisé et sa taille.
     * Doit rester vivant (référence forte) tant que le SDK tourne, sinon le GC
     * peut libérer le callback pendant qu'il est encore appelé par le code natif.
     */
    fun interface FfiEventCallback : Callback {
        // Invoked on a native thread; data may be null and len is the payload size in bytes.
        fun invoke(data: Pointer?, len: Long)
    }
}
