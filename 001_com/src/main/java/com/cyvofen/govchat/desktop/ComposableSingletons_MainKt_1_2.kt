package com.cyvofen.govchat.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.FrameWindowScope

internal class ComposableSingletons_MainKt_1_2(
    private val windowFocused: MutableState<Boolean>,
    private val gateDelegate: MutableState<AppGate>,
) {
    @Composable
    operator fun invoke(scope: FrameWindowScope) {
        CaptureShield(scope.window)
        val gate = gateDelegate.value
        // The setter is remembered once, so DesktopRoot receives the same lambda on every
        // recomposition; it writes straight into the shared gate state.
        val setGate = remember {
            { g:AppGate ->
                this.gateDelegate.value = g
            }
        }
        DesktopRoot(gate, setGate, windowFocused)
    }
}
