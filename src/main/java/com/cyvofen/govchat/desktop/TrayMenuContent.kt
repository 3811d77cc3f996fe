/*
 * Builds the two tray menu items from the shared window state: one brings the main window back
 * into view, the other exits the application. Both handlers are remembered, so the menu items
 * receive stable lambdas across recompositions.
 */
package com.cyvofen.govchat.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.WindowState
import com.cyvofen.govchat.desktop.i18n.S

internal class TrayMenuContent(
    private val windowState: WindowState,
    private val applicationScope: ApplicationScope,
    private val windowVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: MenuScope) {
        // Clearing isMinimized alongside visibility brings a hidden or minimized window back to
        // the screen, since making it visible alone leaves a minimized window minimized.
        val showWindow = remember(windowState) {
            {
                this.windowVisible.value = true
                this.windowState.isMinimized = false
            }
        }
        // Open works both after a close-to-tray hide and after a minimize, because showWindow
        // resets both flags.
        scope.Item(
            text = S.tray_open,
            onClick = showWindow
        )
        // The bound reference is kept across recompositions and rebuilt only when applicationScope
        // changes, so the quit item gets a stable handler.
        val quit = remember(applicationScope) { applicationScope::exitApplication}
        scope.Item(text = S.tray_quit, onClick = quit)
    }
}
