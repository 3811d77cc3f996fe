package com.cyvofen.govchat.desktop.ui.theme

import androidx.compose.material3.Typography

/** Material 3 type scale on the default font family. */
internal val OmniiaTypography = Typography()
