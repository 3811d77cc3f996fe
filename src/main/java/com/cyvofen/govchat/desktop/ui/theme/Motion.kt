/*
 * Holds shared animation durations in milliseconds and two cubic-bezier easings, and builds tween
 * and spring specs from them so animated values across the UI share one timing. The fast and
 * medium tweens use Standard easing, while the slow one uses Emphasized.
 */
package com.cyvofen.govchat.desktop.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

object Motion {
    const val FAST = 120
    const val MEDIUM = 220
    const val SLOW = 320

    // Familia CubicBezier(0.2, 0, 0, 1) -> standard; CubicBezier(0.05, 0.7, 0.1, 1) -> emphasized.
    val Standard = CubicBezierEasing(0.2f, 0f, 0f, 1f)
    val Emphasized = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)

    fun <T> tweenFast(): FiniteAnimationSpec<T> = tween<T>(durationMillis = FAST, easing = Standard)

    fun <T> tweenMedium(): FiniteAnimationSpec<T> = tween<T>(durationMillis = MEDIUM, easing = Standard)

    fun <T> tweenSlow(): FiniteAnimationSpec<T> = tween<T>(durationMillis = SLOW, easing = Emphasized)

    /**
     * Unlike the tweens, its length comes from the spring physics rather than a fixed duration.
     */
    fun <T> springSnappy(): FiniteAnimationSpec<T> = spring<T>(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow)
}
