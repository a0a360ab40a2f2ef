package org.soldator

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.Gravity
import android.widget.TextView

/**
 * A cameo cell: the picture, or the name while there is none, with its count, build
 * progress and mark. A tap runs the data's onClick, a hold its onRight.
 */
class HudCameo(context: Context) : TextView(context), HudTinted {
    private var data: HudCameoData? = null
    private var picture: Bitmap? = null
    private var accent = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
        textSize = dp(10f)
    }
    private val frame = Rect()
    private val tracker = PressTracker(this, { data?.onClick?.invoke() },
        { data?.onRight?.let { it(); true } ?: false })

    init {
        gravity = Gravity.CENTER
        textSize = 10f
        maxLines = 2
        // Keeps the marks readable over a picture.
        setShadowLayer(dp(2f), 0f, 0f, 0xFF000000.toInt())
        setOnTouchListener { _, event -> tracker.onTouch(event) }
    }

    fun bind(data: HudCameoData, picture: Bitmap?) {
        this.data = data
        this.picture = picture
        text = if (picture == null) data.name else ""
        contentDescription = data.name
        isEnabled = data.enabled
        // The ready highlight uses the activated state of the palette's background.
        isActivated = data.ready
        alpha = if (data.enabled) 1f else 0.5f
        invalidate()
    }

    override fun applyPalette(palette: HudPalette) {
        palette.tintKey(this)
        accent = palette.accent
    }

    override fun onDraw(canvas: Canvas) {
        picture?.let {
            frame.set(0, 0, width, height)
            canvas.drawBitmap(it, null, frame, paint)
        }
        super.onDraw(canvas)
        val data = data ?: return
        paint.color = accent
        data.progress?.let {
            canvas.drawRect(0f, height - dp(3f), width * it.toFloat().coerceIn(0f, 1f), height.toFloat(), paint)
        }
        paint.setShadowLayer(dp(2f), 0f, 0f, 0xFF000000.toInt())
        if (data.count > 0) {
            paint.textAlign = Paint.Align.RIGHT
            canvas.drawText("${data.count}", width - dp(3f), dp(11f), paint)
        }
        data.mark?.let {
            paint.textAlign = Paint.Align.LEFT
            canvas.drawText(it, dp(3f), height - dp(5f), paint)
        }
        paint.clearShadowLayer()
    }
}
