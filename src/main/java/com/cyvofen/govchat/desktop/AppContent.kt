/*
 * Builds the desktop application's window tree from shared state: a main window whose content can
 * change the gate and, while the gate is AppGate.Unlocked, the call windows, a tray icon and a
 * notification bridge bound to that session's controller. The flags for focus, visibility, the
 * close choice and the prompt live in remembered MutableState and are handed to MainWindowContent,
 * TrayMenuContent and CloseToTrayDialogContent, which write them back. Closing the main window
 * while unlocked reads the stored close choice and either hides the window, exits, or opens the
 * prompt dialog.
 */
package com.cyvofen.govchat.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

import com.cyvofen.govchat.desktop.ui.UiPrefs

/** Application content: main window, call windows, tray icon and the close-to-tray prompt. */
internal val appContent: @Composable ApplicationScope.() -> Unit = application@{
  // The position and initial size apply only on the first composition. The same WindowState is
  // handed to the tray menu so it can un-minimize the window.
  val windowState = rememberWindowState(
      position = WindowPosition(Alignment.Center),
      size = initialWindowSize(),
  )
  // The gate is the single locked/unlocked source. MainWindowContent writes it, and reading it
  // below recomposes this block so the unlocked-only windows appear or vanish.
  val gateState = remember { mutableStateOf(initialGate()) }
  // Starts true, assuming the window has focus when first shown.
  val windowFocusedState = remember { mutableStateOf(true) }
  // Drives Window(visible = ...). The close handler, tray menu and close dialog all write it, and
  // false hides the window without removing it from the composition.
  val windowVisibleState = remember { mutableStateOf(true) }
  // Nullable, where null means no stored choice, which is the case that opens the prompt. It is
  // seeded from UiPrefs once and refreshed on every close request.
  val closePrefState = remember { mutableStateOf(UiPrefs.closeToTray()) }
  // True only between a close request with no stored choice and the dialog's answer or its own
  // close button.
  val closePromptOpenState = remember { mutableStateOf(false) }
  // Recomputed on each recomposition, so the close handler sees the current gate state.
  val readySession = gateState.value as? AppGate.Unlocked
  val appIcon = rememberAppIcon()
  Window(
      onCloseRequest = {
        if (readySession == null) {
          // Before unlock there is no session to keep alive, so closing always quits.
          exitApplication()
        } else {
          // The settings page changes the choice in UiPrefs while the window is open.
          closePrefState.value = UiPrefs.closeToTray()
          // No stored preference yet: ask the user.
          when (closePrefState.value) {
            // Hiding rather than disposing keeps the session, tray and call windows alive; the
            // tray menu can show it again.
            true -> windowVisibleState.value = false
            false -> exitApplication()
            // Only reachable while unlocked with no stored choice; the dialog sets the preference
            // and hides or exits.
            null -> closePromptOpenState.value = true
          }
        }
      },
      state = windowState,
      visible = windowVisibleState.value,
      title = "ØmniiaSec",
      icon = appIcon,
      content = {
        MainWindowContent(windowFocusedState, gateState)(this)
      },
  )
  // Call windows, tray and notifications exist only while the gate is unlocked; locking removes
  // them all.
  if (readySession != null) {
    // All five call windows are composed whenever the session is unlocked, and each receives the
    // same session controller.
    IncomingCallWindow(readySession.controller)
    CallWaitingWindow(readySession.controller)
    CallWindow(readySession.controller)
    IncomingGroupCallWindow(readySession.controller)
    GroupCallWindow(readySession.controller)
    // The tray state is remembered inside the unlocked branch, so locking forgets it and a later
    // unlock creates a fresh one. NotificationBridge shares it.
    val trayState = rememberTrayState()
    Tray(
        icon = appIcon,
        state = trayState,
        tooltip = "ØmniiaSec",
        menu = {
          TrayMenuContent(windowState, this@application, windowVisibleState)(this)
        },
    )
    // Focus is passed so notifications can depend on whether the main window is in front.
    NotificationBridge(readySession.controller, trayState, windowFocusedState.value)
  }
  if (closePromptOpenState.value) {
    // The dialog's own close button only clears the flag, so the window stays shown and no
    // preference is stored.
    DialogWindow(
        onCloseRequest = {
          closePromptOpenState.value = false
        },
        state = rememberDialogState(
            position = WindowPosition(Alignment.Center),
            size = DpSize(460.dp, 300.dp),
        ),
        title = "ØmniiaSec",
        icon = appIcon,
        resizable = false,
        content = {
          CloseToTrayDialogContent(this@application, closePrefState, closePromptOpenState, windowVisibleState)(this)
        },
    )
  }
}
