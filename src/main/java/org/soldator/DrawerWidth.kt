package org.soldator

import kotlin.math.roundToInt

/**
 * Sidebar drawer sizing.
 */

internal const val TAB_TARGET_DP = 44

/**
 * At least four slots are counted, so 3 tabs give 8 + 4 * 44 = 184 dp.
 */
internal fun drawerMinDp(tabCount: Int): Int = DRAWER_CHROME_PAD_DP + tabCount.coerceAtLeast(4) * TAB_TARGET_DP

/** Runtime drawers use the compact four-slot grammar; build keeps all tabs. */
internal fun drawerTabCount(isBuildPanel: Boolean, tabCount: Int, compactOtherDrawers: Boolean): Int =
    if (!isBuildPanel && compactOtherDrawers) 4 else tabCount

/**
 * Drawer width in pixels: [requiredPx] bounded between a floor of at least
 * four tabs and a soft cap that scales with font scale, both limited to
 * [availablePx].
 */
internal fun drawerWidthPx(
    requiredPx: Int,
    availablePx: Int,
    fontScale: Float,
    density: Float,
    tabCount: Int = 4,
): Int {
    val available = availablePx.coerceAtLeast(1)
    val minPx = (drawerMinDp(tabCount) * density).roundToInt().coerceAtMost(available)
    // Font scale below 1 never shrinks the cap, and the cap never falls below minPx. At density 2
    // and font scale 1.5 it is 240 * 2 * 1.5 = 720 px.
    val softCapPx = (DRAWER_SOFT_MAX_DP * density * fontScale.coerceAtLeast(1f))
        .roundToInt().coerceAtLeast(minPx).coerceAtMost(available)
    return requiredPx.coerceIn(minPx, softCapPx)
}

internal const val DRAWER_MIN_DP = 184
internal const val DRAWER_SOFT_MAX_DP = 240
internal const val DRAWER_CHROME_PAD_DP = 8
