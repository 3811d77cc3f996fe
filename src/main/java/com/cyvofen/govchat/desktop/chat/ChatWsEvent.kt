package com.cyvofen.govchat.desktop.chat

/**
 * The interface is sealed, so a `when` over these events must handle every case, and adding one
 * forces every consumer to be updated.
 */
sealed interface ChatWsEvent {

    /** État de connexion : connexion en cours. */
    data object Connecting : ChatWsEvent

    /** Connexion établie. */
    data object Connected : ChatWsEvent

    /** Connexion perdue ; [reason] en donne le motif. */
    data class Disconnected(val reason: String) : ChatWsEvent

    /** Trame reçue. */
    data class Frame(val frame: ChatWebSocketClient.WsFrame) : ChatWsEvent
}
