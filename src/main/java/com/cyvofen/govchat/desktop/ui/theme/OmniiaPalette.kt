package com.cyvofen.govchat.desktop.ui.theme

import androidx.compose.ui.graphics.Color

// Messaging-domain colors, global (not per-theme).
object OmniiaPalette {
    val BubbleMine = Color(0xFFFAFAFA)
    val BubbleTextMine = Color(0xFF0A0A0A)
    /**
     * Incoming bubbles reuse the theme's surface and text colors, so they match cards; outgoing
     * bubbles are near-white with near-black text.
     */
    val BubbleOther = SurfaceGraphite
    val BubbleTextOther = TextPrimary
    val ReadReceipt = InfoText
    val Online = Color(0xFF1E5A3A)
    val Warning = Color(0xFFA6731F)

    /** LAN presence (green dot) — same family as [Online]. */
    val StatusOnline = Color(0xFF4ADE80)
}
