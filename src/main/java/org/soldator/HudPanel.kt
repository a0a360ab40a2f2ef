/*
 * Gives the info panel fixed padding; each applied palette replaces the background with a new
 * rounded rectangle in that palette's panel colour.
 */
package org.soldator

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout

/** The info panel, on a translucent tinted background. */
class HudPanel(context: Context) : LinearLayout(context), HudTinted {
    init {
        setPadding(dpi(6), dpi(6), dpi(6), dpi(6))
    }

    override fun applyPalette(palette: HudPalette) {
        background = GradientDrawable().apply {
            cornerRadius = dp(8f)
            setColor(palette.panel)
        }
    }
}
