/*
 * Holds the app's top-level state: locked with a store security mode, linking, or unlocked with a
 * chat controller.
 */
package com.cyvofen.govchat.desktop

import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.provisioning.StoreSecurityMode

/**
 * Sealed, so a when over these three states needs no else branch.
 */
sealed interface AppGate {
    data class Locked(val mode: StoreSecurityMode) : AppGate
    data object Linking : AppGate
    data class Unlocked(val controller: ChatController) : AppGate
}
