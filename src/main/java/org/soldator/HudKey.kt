package org.soldator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.Gravity
import android.widget.TextView

/**
 * A HUD key showing its word, and its glyph's shape when it has one. A tap runs [onClick];
 * a hold runs the action given to [setHold].
 */
class HudKey(
    context: Context,
    label: String,
    glyph: HudGlyph? = null,
    wide: Boolean = false,
    onClick: () -> Unit,
) : TextView(context), HudTinted {
    private var hold: (() -> Unit)? = null
    private var badge: String? = null
    private var badgeColor = 0
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = dp(10f)
        textAlign = Paint.Align.RIGHT
    }
    // Without a hold action a long press is no hold, so the release still taps.
    private val tracker = PressTracker(this, onClick, { hold?.let { it(); true } ?: false })

    init {
        text = label
        gravity = Gravity.CENTER
        textSize = 12f
        minHeight = dpi(40)
        minWidth = dpi(if (wide) 112 else 44)
        setPadding(dpi(8), dpi(4), dpi(8), dpi(4))
        glyph?.let {
            setCompoundDrawables(it.shape(dpi(12)), null, null, null)
            compoundDrawablePadding = dpi(4)
        }
        setOnTouchListener { _, event -> tracker.onTouch(event) }
    }

    fun setHold(action: () -> Unit) {
        hold = action
    }

    /** Highlights a toggled or locked order, or a team the hint lights. */
    fun setActive(active: Boolean) {
        isActivated = active
    }

    /** Small corner text; null hides it. */
    fun setBadge(text: String?) {
        if (badge == text) return
        badge = text
        invalidate()
    }

    override fun applyPalette(palette: HudPalette) {
        palette.tintKey(this)
        badgeColor = palette.accent
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val text = badge ?: return
        badgePaint.color = badgeColor
        canvas.drawText(text, width - dp(3f), dp(11f), badgePaint)
    }
}
