/*
 * Provides shared interaction styling: switch colors built on the theme, and a modifier that gives
 * any custom element hover, press and selection background feedback. The modifier keeps one
 * interaction source per call site and reads hover and press from it. It picks a target background
 * by priority and animates toward it with Motion.tweenFast. It then clips, paints, and attaches
 * hover and optional click handling that all report into that same source.
 */
package com.cyvofen.govchat.desktop.ui.theme

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchColors
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape

// Minimalist toggle: dark thumb on a white track when checked, borderless.
@Composable
fun omniiaSwitchColors(): SwitchColors = SwitchDefaults.colors(
    checkedThumbColor = MaterialTheme.colorScheme.background,
    checkedTrackColor = Color.White,
    checkedBorderColor = Color.Transparent,
    uncheckedThumbColor = Color.White,
    uncheckedTrackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.45f),
    uncheckedBorderColor = Color.Transparent,
)

// Unified hover/press state feedback for any custom clickable.
// Usage: Modifier.interactiveSurface(selected = x, onClick = { y() })
@Composable
fun Modifier.interactiveSurface(
    selected: Boolean = false,
    enabled: Boolean = true,
    shape: Shape = OmniiaShape.card,
    onClick: (() -> Unit)? = null,
): Modifier {
    // Remembered so the same source survives recomposition; hoverable and clickable below both
    // feed it, which is what makes hovered and pressed change.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val pressed by interaction.collectIsPressedAsState()
    val onSurface = MaterialTheme.colorScheme.onSurface

    // Selection outranks press, and press outranks hover. A selected item keeps surfaceVariant
    // even while pressed; an unselected one gets onSurface at 10% alpha when pressed, 5% when
    // hovered, else transparent.
    val targetBg =
        when {
            selected -> MaterialTheme.colorScheme.surfaceVariant
            pressed -> onSurface.copy(alpha = 0.10f)
            hovered -> onSurface.copy(alpha = 0.05f)
            else -> Color.Transparent
        }
    val bg by animateColorAsState(targetBg, Motion.tweenFast(), label = "interactiveSurface")

    // Clipping before background keeps the fill inside the shape's rounded corners.
    return this
        .clip(shape)
        .background(bg)
        .hoverable(interaction, enabled = enabled)
        .then(
            if (onClick != null) {
                // Passing null as the indication suppresses the default ripple, so the animated
                // background is the only press feedback.
                Modifier.clickable(
                    interactionSource = interaction,
                    indication = null,
                    enabled = enabled,
                    onClick = onClick,
                )
            } else {
                // Without onClick the element still shows hover but never reports a pressed state.
                Modifier
            },
        )
}
