package org.soldator

/** Views that render palette-derived colors re-tint from one [HudPalette]. */
interface HudTinted {
    /** Re-apply every palette-derived color. */
    fun applyPalette(palette: HudPalette)
}
