/*
 * Adapts the main window content for DesktopRoot. It reads the shared gate state and hands
 * DesktopRoot a setter that writes back into that state, together with the shared focus state, so
 * a gate change recomposes the whole window tree in appContent.
 */
package com.cyvofen.govchat.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope

internal class MainWindowContent(
    private val windowFocused: MutableState<Boolean>,
    private val gateState: MutableState<AppGate>,
) {
    @Composable
    operator fun invoke(scope: FrameWindowScope) {
        CaptureShield(scope.window)
        val gate = gateState.value
        // The setter is remembered once, so DesktopRoot receives the same lambda on every
        // recomposition; it writes straight into the shared gate state.
        val setGate = remember {
            { g:AppGate ->
                this.gateState.value = g
            }
        }
        DesktopRoot(gate, setGate, windowFocused)
    }
}
