package org.soldator

import android.view.View
import kotlin.math.roundToInt

/** dp -> px through the view's own display density. */
fun View.dp(value: Float): Float = value * resources.displayMetrics.density

/** dp -> rounded px, for view and layout-param pixel sizes. */
fun View.dpi(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

/** Apply an alpha (0f..1f) onto a solid ARGB color. */
fun withAlpha(color: Int, alpha: Float): Int {
    // Out-of-range alpha is clamped, e.g. 0.5f gives 128 and 1.5f gives 255.
    val a = (255 * alpha).roundToInt().coerceIn(0, 255)
    // The color's own alpha byte is replaced, not blended.
    return (color and 0x00FFFFFF) or (a shl 24)
}
