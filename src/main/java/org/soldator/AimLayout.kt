package org.soldator

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Converts normalized [AimAnchor] values to a pixel rect for the given screen size. */
fun aimTargetRect(anchor: AimAnchor, screenW: Int, screenH: Int): AimRect =
    AimRect(
        (anchor.x * screenW).roundToInt(),
        (anchor.y * screenH).roundToInt(),
        (anchor.w * screenW).roundToInt(),
        (anchor.h * screenH).roundToInt(),
    )

/**
 * Pick the aim panel rect near the target that covers the target and the other
 * obstacles least. Overlap with the target weighs four times an obstacle overlap;
 * distance from the horizontally centered position adds a small penalty.
 */
fun aimRect(
    anchor: AimAnchor,
    screenW: Int,
    screenH: Int,
    rowW: Int,
    rowH: Int,
    insetLeft: Int,
    insetRight: Int,
    insetTop: Int,
    margin: Int,
    obstacles: List<AimRect>,
): AimRect {
    val target = aimTargetRect(anchor, screenW, screenH)
    val minX = insetLeft + margin
    // Keeps maxX no smaller than minX, so the coerceIn calls below don't throw when the row is
    // wider than the free width.
    val maxX = (screenW - insetRight - margin - rowW).coerceAtLeast(minX)
    val minY = insetTop + margin
    val centeredX = (target.left + (target.width / 2f) - rowW / 2f).roundToInt()
    val aboveY = (target.top - rowH - margin).coerceAtLeast(minY)
    // Candidates are centered, the two screen edges, and flush against either side of each
    // obstacle and the target. The set drops duplicate x values and keeps this order.
    val xs = linkedSetOf(
        centeredX,
        minX,
        maxX,
        *obstacles.flatMap { listOf(it.left - rowW - margin, it.left + it.width + margin) }.toTypedArray(),
        target.left - rowW - margin,
        target.left + target.width + margin,
    )
    val ys = linkedSetOf(aboveY, minY)

    var best = AimRect(centeredX.coerceIn(minX, maxX), aboveY, rowW, rowH)
    var bestScore = Double.MAX_VALUE
    for (x in xs) {
        for (y in ys) {
            val candidate = AimRect(x.coerceIn(minX, maxX), y.coerceAtLeast(minY), rowW, rowH)
            // Costs 0.01 per pixel away from center, so 100 px off equals one pixel of obstacle
            // overlap.
            var score = abs(candidate.left - centeredX) * 0.01
            for (obstacle in obstacles) score += overlapArea(candidate, obstacle)
            score += overlapArea(candidate, target) * 4.0
            // Strict comparison means ties keep the earliest candidate, centered and above first.
            if (score < bestScore) {
                bestScore = score
                best = candidate
            }
        }
    }
    return best
}

private fun overlapArea(a: AimRect, b: AimRect): Int {
    val w = (min(a.left + a.width, b.left + b.width) - max(a.left, b.left)).coerceAtLeast(0)
    val h = (min(a.top + a.height, b.top + b.height) - max(a.top, b.top)).coerceAtLeast(0)
    return w * h
}
