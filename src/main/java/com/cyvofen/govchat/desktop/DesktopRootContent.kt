/*
 * Picks the top-level screen from the current AppGate and turns each screen's callbacks into gate
 * transitions reported through onGateChange. Linking and Locked move to Unlocked once a
 * ChatController is handed back. Unlocked moves to Locked or Linking only after closing its
 * controller. This function never changes the gate itself, so the caller must store the new gate
 * and pass it back before the screen changes.
 */
package com.cyvofen.govchat.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.cyvofen.govchat.desktop.chat.ChatController
import com.cyvofen.govchat.desktop.ui.LinkDeviceScreen
import com.cyvofen.govchat.desktop.ui.MainScreen
import com.cyvofen.govchat.desktop.ui.UnlockScreen

@Composable
fun DesktopRootContent(
    gate: AppGate,
    onGateChange: (AppGate) -> Unit,
) {
    when (val g = gate) {
        AppGate.Linking -> {
            // Keyed on onGateChange, so the same lambda survives recompositions until the callback
            // itself changes.
            val onUnlocked = remember(onGateChange) { { chat: ChatController -> onGateChange(AppGate.Unlocked(chat)) } }
            LinkDeviceScreen(defaultServerBaseUrl = DEFAULT_SERVER_BASE_URL, onUnlocked = onUnlocked)
        }
        is AppGate.Locked -> {
            val mode = g.mode
            // Function reference to serverBaseUrlFor, remembered once with no keys.
            val serverUrlFor = remember { ::serverBaseUrlFor }
            val onUnlocked = remember(onGateChange) { { chat: ChatController -> onGateChange(AppGate.Unlocked(chat)) } }
            val onLinking = remember(onGateChange) { { onGateChange(AppGate.Linking) } }
            UnlockScreen(mode, serverUrlFor, onUnlocked, onLinking)
        }
        is AppGate.Unlocked -> {
            val controller = g.controller
            val onLocked =
                remember(g, onGateChange) {
                    {
                        // Closes the controller before the gate leaves Unlocked. Keying on g gives
                        // a new Unlocked gate a lambda that closes its own controller.
                        g.controller.close()
                        onGateChange(lockedGate())
                    }
                }
            val onLinking =
                remember(g, onGateChange) {
                    {
                        g.controller.close()
                        onGateChange(AppGate.Linking)
                    }
                }
            MainScreen(controller = controller, onLocked = onLocked, onLinking = onLinking)
        }
    }
}
