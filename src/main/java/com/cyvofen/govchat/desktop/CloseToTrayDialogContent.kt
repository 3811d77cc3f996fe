/*
 * Supplies the close-to-tray dialog's content and turns the user's answer into shared state
 * changes: it may store the choice in UiPrefs and closePref, then closes the prompt, then hides
 * the main window or exits. The three MutableState holders are the ones created in appContent, so
 * writes here act directly on the main window and the prompt.
 */
package com.cyvofen.govchat.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.DialogWindowScope
import com.cyvofen.govchat.desktop.ui.CloseToTrayPrompt
import com.cyvofen.govchat.desktop.ui.UiPrefs
import com.cyvofen.govchat.desktop.ui.theme.DesktopTheme

internal class CloseToTrayDialogContent(
    private val applicationScope: ApplicationScope,
    private val closePref: MutableState<Boolean?>,
    private val closePromptOpen: MutableState<Boolean>,
    private val windowVisible: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(dialog: DialogWindowScope) {
        CaptureShield(dialog.window)
        DesktopTheme {
            // Remembered per applicationScope, so CloseToTrayPrompt gets a stable callback.
            val onDone = remember(applicationScope) {
                { toTray: Boolean, remember: Boolean ->
                    if (remember) {
                        // Written to both UiPrefs and closePref, so the stored choice and the
                        // in-memory choice agree.
                        UiPrefs.setCloseToTray(toTray)
                        this.closePref.value = toTray
                    }
                    // The prompt is dismissed before acting, so it does not stay open while the
                    // window hides or the application exits.
                    this.closePromptOpen.value = false
                    if (toTray) {
                        // Choosing the tray hides the window and keeps the application running.
                        this.windowVisible.value = false
                    } else {
                        this.applicationScope.exitApplication()
                    }
                }
            }
            CloseToTrayPrompt(onDone)
        }
    }
}
