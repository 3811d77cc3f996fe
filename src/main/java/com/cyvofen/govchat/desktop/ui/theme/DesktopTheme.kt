/*
 * Defines a fixed dark palette, maps it into a Material 3 dark color scheme, and wraps content in
 * MaterialTheme with that scheme plus OmniiaShapes and OmniiaTypography. Colors flow one way: the
 * palette values feed OmniiaDarkColors, which DesktopTheme installs for everything composed inside
 * it. SurfaceGraphite, TextPrimary and InfoText are internal rather than private so other theme
 * code in the module, such as OmniiaPalette, reuses the exact same values.
 */
package com.cyvofen.govchat.desktop.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Core OMNIIA dark palette.
private val Canvas = Color(0xFF0A0A0A)
internal val SurfaceGraphite = Color(0xFF1F1F1F)
private val SurfaceElevated = Color(0xFF2A2A2A)
private val Border = Color(0xFF3A3A3A)
private val Gray700 = Color(0xFF3A3A3A)
internal val TextPrimary = Color(0xFFFFFFFF)
private val TextSecondary = Color(0xFFA8A8A8)
private val OnPrimary = Color(0xFF0A0A0A)
private val ErrorText = Color(0xFFEF4444)
/**
 * The 0x33 alpha byte makes this container color semi-transparent, so the surface beneath shows
 * through behind error content.
 */
private val ErrorSoft = Color(0x33A02828)

// Informational accent; also used for read receipts.
internal val InfoText = Color(0xFF60A5FA)

/**
 * Primary is plain white with near-black onPrimary, so primary controls render white with dark
 * content.
 */
private val OmniiaDarkColors: ColorScheme = darkColorScheme(
    primary = TextPrimary,
    onPrimary = OnPrimary,
    primaryContainer = SurfaceElevated,
    onPrimaryContainer = TextPrimary,
    secondary = TextSecondary,
    onSecondary = Canvas,
    secondaryContainer = SurfaceElevated,
    onSecondaryContainer = TextPrimary,
    tertiary = InfoText,
    onTertiary = Canvas,
    background = Canvas,
    onBackground = TextPrimary,
    surface = SurfaceGraphite,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceElevated,
    onSurfaceVariant = TextSecondary,
    outline = Border,
    outlineVariant = Gray700,
    error = ErrorText,
    onError = Canvas,
    errorContainer = ErrorSoft,
    onErrorContainer = ErrorText,
    scrim = Color.Black,
)

@Composable
fun DesktopTheme(content: @Composable () -> Unit) {
    // Only the dark scheme is passed here, with no light alternative.
    MaterialTheme(
        colorScheme = OmniiaDarkColors,
        shapes = OmniiaShapes,
        typography = OmniiaTypography,
        content = content,
    )
}
