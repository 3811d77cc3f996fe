/*
 * Named rounded shapes for specific element kinds, used directly by components.
 */
package com.cyvofen.govchat.desktop.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object OmniiaShape {
    val card = RoundedCornerShape(12.dp)
    val field = RoundedCornerShape(10.dp)
    val bubble = RoundedCornerShape(16.dp)
    val badge = RoundedCornerShape(6.dp)
    /**
     * An integer argument is a percent of the size, so 50 gives fully rounded ends.
     */
    val pill = RoundedCornerShape(50)
}
