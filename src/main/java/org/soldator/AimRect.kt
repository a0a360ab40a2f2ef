package org.soldator

/** Pixel rect of the aim panel, its target or an obstacle. */
data class AimRect(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
)
