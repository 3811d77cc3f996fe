/*
 * Brings a window back on screen when the focus counter is positive. It un-minimizes the window
 * through WindowState, then raises and focuses the AWT window, and discards any exception those
 * two calls throw.
 */
package com.cyvofen.govchat.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

class GroupCallWindowFocusEffect(
    private val windowState: WindowState,
    private val focus: State<Int>,
    private val windowScope: FrameWindowScope,
) {
    // Restores and raises the window whenever a focus request is pending.
    suspend operator fun invoke() {
        if (focus.value <= 0) return
        windowState.isMinimized = false
        runCatching {
            windowScope.window.toFront()
            windowScope.window.requestFocus()
        }
    }
}
