package org.soldator

import android.content.res.ColorStateList
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.TextView

/** Colours the HUD's views tint from; one palette per side. */
data class HudPalette(
    val panel: Int,
    val key: Int,
    val pressed: Int,
    val active: Int,
    val disabled: Int,
    val text: Int,
    val disabledText: Int,
    val accent: Int,
) {
    /**
     * Tints a key-like view: its background by state (disabled, then active (activated), then
     * pressed, then normal) and its text dimmed while disabled.
     */
    fun tintKey(view: TextView) {
        view.background = StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), ColorDrawable(disabled))
            addState(intArrayOf(android.R.attr.state_activated), ColorDrawable(active))
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(pressed))
            addState(intArrayOf(), ColorDrawable(key))
        }
        view.setTextColor(ColorStateList(
            arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
            intArrayOf(disabledText, text),
        ))
    }

    companion object {
        val allied = HudPalette(
            panel = 0xB0101C2C.toInt(),
            key = 0xC0203A5C.toInt(),
            pressed = 0xE0386AA8.toInt(),
            active = 0xF01F78D1.toInt(),
            disabled = 0x80303840.toInt(),
            text = 0xFFFFFFFF.toInt(),
            disabledText = 0xFF8A939C.toInt(),
            accent = 0xFF6EC1FF.toInt(),
        )
        val soviet = HudPalette(
            panel = 0xB02A1010.toInt(),
            key = 0xC05C2020.toInt(),
            pressed = 0xE0A03A30.toInt(),
            active = 0xF0D1461F.toInt(),
            disabled = 0x80403030.toInt(),
            text = 0xFFFFFFFF.toInt(),
            disabledText = 0xFF9C8F8A.toInt(),
            accent = 0xFFFFB74D.toInt(),
        )

        /** An unknown side gets the allied palette. */
        fun forSide(side: String): HudPalette = if (side == "soviet") soviet else allied
    }
}
