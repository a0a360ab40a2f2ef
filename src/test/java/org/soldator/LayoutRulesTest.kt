/*
 * Unit tests for pure layout and launcher rules, with no Android runtime. They check where the aim
 * panel goes around a target, how wide the sidebar drawer is and how many tabs it shows, and
 * whether the launcher entry and icon switch appear.
 */
package org.soldator

import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Aim panel placement, sidebar drawer sizing and launcher-entry checks. */
class LayoutRulesTest {
    /**
     * With the 1000 x 500 area used by place, these fractions give the target box (400, 250, 200,
     * 50).
     */
    private val target = AimAnchor(0.4f, 0.5f, 0.2f, 0.1f, 0f, 0f, 1f, 1f)

    /**
     * Each case uses the same area and a row 50 high; only the row width, the left inset and the
     * obstacles change.
     */
    private fun place(anchor: AimAnchor = target, rowW: Int = 200, insetLeft: Int = 0, obstacles: List<AimRect> = emptyList()) =
        aimRect(anchor, 1000, 500, rowW, 50, insetLeft, 0, 0, 10, obstacles)

    @Test
    fun aimPanelSitsCentredAboveItsTarget() {
        // Target (400, 250, 200, 50): centred x 400, above at 250 - 50 - 10.
        assertEquals(AimRect(400, 190, 200, 50), place())
    }

    @Test
    fun aimPanelAvoidsObstaclesAndStaysInsideTheInsets() {
        // The obstacle covers x 350..650 and y 150..250, which overlaps the default spot at top
        // 190, so the expected panel moves up to top 10.
        assertEquals(AimRect(400, 10, 200, 50), place(obstacles = listOf(AimRect(350, 150, 300, 100))))
        // This target spans x 0..100, so a centred 200-wide row would start at -50; with a left
        // inset of 50, the expected left edge is 60.
        val atEdge = place(AimAnchor(0f, 0.5f, 0.1f, 0.1f, 0f, 0f, 1f, 1f), insetLeft = 50)
        assertEquals(60, atEdge.left)
        // A row wider than the free width pins to the left limit instead of throwing.
        assertEquals(10, place(rowW = 1200).left)
    }

    @Test
    fun drawerWidthKeepsBetweenItsFloorAndSoftCap() {
        // 368 equals (8 + 4 * 44) * 2, the formula from the six-tab case below with four tabs, so
        // it acts as the floor.
        assertEquals(368, drawerWidthPx(100, 2000, 1f, 2f))
        assertEquals(480, drawerWidthPx(1000, 2000, 1f, 2f))
        // The third argument scales the 480 result (480 * 1.5 = 720), but 0.5 does not shrink it
        // below 480, and a second argument of 300 caps it.
        assertEquals(720, drawerWidthPx(1000, 2000, 1.5f, 2f))
        assertEquals(480, drawerWidthPx(1000, 2000, 0.5f, 2f))
        assertEquals(300, drawerWidthPx(1000, 300, 1f, 2f))
        assertEquals((8 + 6 * 44) * 2, drawerWidthPx(0, 2000, 2f, 2f, tabCount = 6))
        // Compacting drops six tabs to four, except on the build panel.
        assertEquals(4, drawerTabCount(isBuildPanel = false, tabCount = 6, compactOtherDrawers = true))
        assertEquals(6, drawerTabCount(isBuildPanel = true, tabCount = 6, compactOtherDrawers = true))
        assertEquals(6, drawerTabCount(isBuildPanel = false, tabCount = 6, compactOtherDrawers = false))
    }

    @Test
    fun launcherEntryFollowsTheSettingThenTheManifest() {
        // Under the default component state the boolean decides; an explicit enabled or disabled
        // state overrides it.
        assertTrue(launcherEntryShown(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, true))
        assertFalse(launcherEntryShown(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, false))
        assertTrue(launcherEntryShown(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, false))
        assertFalse(launcherEntryShown(PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, true))
        assertTrue(iconSwitchAvailable(true, true))
        assertFalse(iconSwitchAvailable(true, false))
    }
}
