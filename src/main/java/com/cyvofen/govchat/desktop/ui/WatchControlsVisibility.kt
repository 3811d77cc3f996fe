/*
 * Records the time of each pointer event and shows hidden controls again; the loop never returns
 * normally.
 */
package com.cyvofen.govchat.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.watchControlsVisibility(
    lastActivityMs: MutableState<Long>,
    controlsVisible: MutableState<Boolean>,
) {
    while (true) {
        awaitPointerEvent()
        lastActivityMs.value = System.currentTimeMillis()
        // Writes only when hidden, so visible controls cause no extra state change.
        if (!controlsVisible.value) controlsVisible.value = true
    }
}
