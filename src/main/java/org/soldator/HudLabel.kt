/*
 * Sets the info panel text's size and padding once, then takes its colour from each palette
 * applied.
 */
package org.soldator

import android.content.Context
import android.widget.TextView

/** The info panel's text. */
class HudLabel(context: Context) : TextView(context), HudTinted {
    init {
        textSize = 13f
        setPadding(dpi(6), dpi(4), dpi(6), dpi(4))
    }

    override fun applyPalette(palette: HudPalette) {
        setTextColor(palette.text)
    }
}
