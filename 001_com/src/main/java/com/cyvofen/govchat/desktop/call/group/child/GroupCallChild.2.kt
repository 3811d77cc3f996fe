package com.cyvofen.govchat.desktop.call.group.child

import java.net.Socket

/**
 * Point d'entrée du processus enfant (appel de groupe). Le port de contrôle et
 * le port de frames viennent de l'env `OMNIIA_GC_IPC_PORT` /
 * `OMNIIA_GC_FRAME_PORT` ou, à défaut, des args 1 et 2 ; les deux sockets
 * locales sont ouvertes puis confiées à [GroupCallChild].
 */
fun runGroupCallChild(args: Array<String>) {
    // The environment variable wins over the argument; a missing or non-numeric value ends the
    // process quietly with only a stderr line.
    val ipcPort = (System.getenv("OMNIIA_GC_IPC_PORT") ?: args.getOrNull(1))?.toIntOrNull() ?: run {
        System.err.println("[GroupCallChild] port IPC manquant")
        return
    }
    val framePort = (System.getenv("OMNIIA_GC_FRAME_PORT") ?: args.getOrNull(2))?.toIntOrNull() ?: run {
        System.err.println("[GroupCallChild] port frames manquant")
        return
    }

    // Both sockets target loopback only, so the parent must already be listening on each port
    // before the child starts.
    val ipc = try {
        Socket("127.0.0.1", ipcPort)
    } catch (e: Exception) {
        System.err.println("[GroupCallChild] connexion contrôle échouée: ${e.message}")
        return
    }
    val frameSocket = try {
        Socket("127.0.0.1", framePort)
    } catch (e: Exception) {
        System.err.println("[GroupCallChild] connexion frames échouée: ${e.message}")
        // Closes the control socket already opened, since the child returns without handing it to
        // anyone.
        runCatching { ipc.close() }
        return
    }

    // Sockets are closed here whether run returns normally or throws, because runCatching swallows
    // the failure.
    runCatching { GroupCallChild(ipc, frameSocket).run() }
    runCatching { ipc.close() }
    runCatching { frameSocket.close() }
}
