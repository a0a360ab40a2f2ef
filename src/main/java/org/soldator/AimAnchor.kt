package org.soldator

/**
 * Normalized aim-mode rects as fractions of the screen size.
 */
data class AimAnchor(
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val fieldX: Float,
    val fieldY: Float,
    val fieldW: Float,
    val fieldH: Float,
)
