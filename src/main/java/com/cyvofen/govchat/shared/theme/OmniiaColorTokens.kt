/*
 * Defines the app's color palette as ARGB Long constants, grouped into core grays and semantic
 * colors, surfaces, text, accents, chat bubbles and avatars. The later groups mostly repeat core
 * values as separate literals instead of referencing them, so changing a core color leaves its
 * copies unchanged. Every entry is a compile-time constant, so there is no state and no call
 * order.
 */
package com.cyvofen.govchat.shared.theme

/**
 * Design tokens for the Ømniia Sec palette.
 * Values stored as 0xAARRGGBB Long for use with Compose Color(Long) or constants.
 */
object OmniiaColorTokens {
  // --- Core palette ---
  const val blackDeep: Long = 0xFF0A0A0A
  const val white: Long = 0xFFFFFFFF
  const val grayLight: Long = 0xFFF2F2F2
  const val platinum: Long = 0xFFB8B8B8
  const val gray50: Long = 0xFFFAFAFA
  const val gray100: Long = 0xFFF2F2F2
  const val gray200: Long = 0xFFE5E5E5
  const val gray300: Long = 0xFFD1D1D1
  const val gray400: Long = 0xFFA8A8A8
  const val gray500: Long = 0xFF737373
  const val gray600: Long = 0xFF525252
  const val gray700: Long = 0xFF3A3A3A
  const val gray800: Long = 0xFF1F1F1F
  const val semError: Long = 0xFFA02828
  const val semSuccess: Long = 0xFF1E5A3A
  const val semWarning: Long = 0xFFA6731F
  const val semInfo: Long = 0xFF1A4F7A

  // --- Surfaces ---
  const val surfaceBackground: Long = 0xFF0A0A0A
  /**
   * Same value as gray800; surfaceElevated below is the only surface with no matching core value.
   */
  const val surfaceDefault: Long = 0xFF1F1F1F
  const val surfaceElevated: Long = 0xFF2A2A2A
  const val surfaceBorder: Long = 0xFF3A3A3A
  const val surfaceBackgroundLight: Long = 0xFFFFFFFF
  const val surfaceDefaultLight: Long = 0xFFFAFAFA
  const val surfaceBorderLight: Long = 0xFFD1D1D1

  // --- Text ---
  const val textOnDarkPrimary: Long = 0xFFFFFFFF
  const val textOnDarkSecondary: Long = 0xFFA8A8A8
  const val textOnDarkTertiary: Long = 0xFF737373
  const val textOnDarkDisabled: Long = 0xFF525252
  const val textOnLightPrimary: Long = 0xFF0A0A0A
  const val textOnLightSecondary: Long = 0xFF525252
  const val textOnLightTertiary: Long = 0xFF737373

  // --- Semantic accents ---
  const val accentSuccess: Long = 0xFF1E5A3A
  /**
   * Soft variants use alpha 0x33 (51 of 255, about 20% opacity) over the base accent's RGB, so
   * they tint what lies beneath rather than covering it.
   */
  const val accentSuccessSoft: Long = 0x331E5A3A
  const val accentSuccessText: Long = 0xFF4ADE80
  const val accentWarning: Long = 0xFFA6731F
  const val accentWarningSoft: Long = 0x33A6731F
  const val accentWarningText: Long = 0xFFE5A954
  const val accentError: Long = 0xFFA02828
  const val accentErrorSoft: Long = 0x33A02828
  const val accentErrorText: Long = 0xFFEF4444
  const val accentInfo: Long = 0xFF1A4F7A
  const val accentInfoSoft: Long = 0x331A4F7A
  const val accentInfoText: Long = 0xFF60A5FA

  // --- Chat bubbles ---
  const val bubbleMine: Long = 0xFFFAFAFA
  /**
   * Incoming and system bubbles share one dark fill, while bubbleMine above is light, so each
   * bubble's text constant must keep contrast with its own fill.
   */
  const val bubbleOther: Long = 0xFF1F1F1F
  const val bubbleSystem: Long = 0xFF1F1F1F
  const val bubbleTextMine: Long = 0xFF0A0A0A
  const val bubbleTextOther: Long = 0xFFFFFFFF

  // --- Avatar palette ---
  const val avatarColor1: Long = 0xFF525252
  /**
   * The avatar colors reuse gray600, gray700 and the four semantic base colors.
   */
  const val avatarColor2: Long = 0xFF3A3A3A
  const val avatarColor3: Long = 0xFF1A4F7A
  const val avatarColor4: Long = 0xFF1E5A3A
  const val avatarColor5: Long = 0xFFA6731F
  const val avatarColor6: Long = 0xFFA02828
}
