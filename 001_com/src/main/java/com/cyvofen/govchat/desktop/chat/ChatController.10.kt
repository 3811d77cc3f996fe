package com.cyvofen.govchat.desktop.chat

import com.cyvofen.govchat.desktop.call.CallWaitingCoordinator
import com.cyvofen.govchat.desktop.call.group.IsolatedGroupCallController
import com.cyvofen.govchat.desktop.data.DesktopSecureDb
import com.cyvofen.govchat.desktop.net.GroupsApi
import com.cyvofen.govchat.desktop.net.KeysApi
import com.cyvofen.govchat.desktop.provisioning.PersistedSession
import com.cyvofen.govchat.desktop.signal.DesktopCryptoEngine
import com.cyvofen.govchat.desktop.signal.DesktopSignalProtocolStore
import kotlinx.coroutines.flow.StateFlow

/**
 * Private, so instances come only from create(), which wires the identity hook and calls start().
 */
class ChatController private constructor(
    private val session: PersistedSession,
    private val db: DesktopSecureDb,
    messages: MessageStore,
    private val engine: DesktopCryptoEngine,
    serverBaseUrl: String,
) {
    enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTED }
    sealed interface SendState {
        data object Idle : SendState
        data object Sending : SendState
        data class Sent(val messageId: String) : SendState
        data class Error(val message: String) : SendState
    }
    /** Typing or voice-recording indicator for one peer. */
    data class Typing(val peerId: String, val recording: Boolean)

    val directoryStore: DirectoryStore = InMemoryDirectoryStore()
    /**
     * Both clients capture the access token once, at construction.
     */
    private val groupsApi = GroupsApi(session.accessToken, serverBaseUrl)
    private val keysApi = KeysApi(session.accessToken, serverBaseUrl)
    private val groupCallController: IsolatedGroupCallController
    val typing: StateFlow<Typing?>

    /**
     * Volatile because it may be set and read from different threads without locking.
     */
    @Volatile
    private var callWaiting: CallWaitingCoordinator? = null

    /** Progress and phase of one in-flight attachment transfer. */
    data class Transfer(val progress: Float, val phase: String)

    companion object {
        /** Returns the original message id behind a copy/forward notice bubble id, or null. */
        fun idOrigineDeLAvis(idBulle: String): String? = when {
            // "avis_copie_m42" yields "m42"; a bare or whitespace-only suffix such as
            // "avis_copie_" yields null rather than an empty id.
            idBulle.startsWith("avis_copie_") ->
                idBulle.removePrefix("avis_copie_").takeIf { it.isNotBlank() }
            idBulle.startsWith("avis_transfert_") ->
                idBulle.removePrefix("avis_transfert_").takeIf { it.isNotBlank() }
            else -> null
        }

        /**
         * Opens the protocol store over the same db and session the controller receives, so keys
         * and messages share one database.
         */
        fun create(serverBaseUrl: String, session: PersistedSession, db: DesktopSecureDb): ChatController {
            val protocolStore = DesktopSignalProtocolStore.open(db, session)
            val engine = DesktopCryptoEngine(protocolStore, session.deviceId)
            val messageStore = MessageStore(db)
            return ChatController(session, db, messageStore, engine, serverBaseUrl).also {
                // Hooked before start() so identity changes raised while the controller starts up
                // already reach onPeerIdentityChanged; the fingerprint argument is ignored.
                protocolStore.onIdentityChanged = { userId, _ -> it.onPeerIdentityChanged(userId) }
                it.start()
            }
        }
    }
}
