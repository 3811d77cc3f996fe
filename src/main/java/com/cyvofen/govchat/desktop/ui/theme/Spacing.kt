/*
 * Shared spacing steps in dp, growing from 2 to 48, for consistent padding and gaps.
 */
package com.cyvofen.govchat.desktop.ui.theme

import androidx.compose.ui.unit.dp

object Spacing {
    val xxs = 2.dp
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
    val xxl = 32.dp
    val xxxl = 48.dp
}
