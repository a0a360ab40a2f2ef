package org.soldator

import android.view.MotionEvent
import android.view.SoundEffectConstants
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot

/**
 * Turns touches on [view] into a tap, or into a hold after [holdMs]; a hold
 * that [hold] accepts suppresses the tap on release.
 */
class PressTracker(
    private val view: View,
    private val tap: () -> Unit,
    private val hold: () -> Boolean,
    private val holdMs: Long = 400L,
) {
    /**
     * Touch slop in pixels for this device.
     */
    private val slop = ViewConfiguration.get(view.context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    /** Set once the hold has fired, so the release does not also fire a tap. */
    private var fired = false

    private val longPress = Runnable {
        // Runs on the UI thread after holdMs. It fires a hold only while the view is still pressed
        // and enabled.
        if (view.isPressed && view.isEnabled && hold()) fired = true
    }

    /** Returns `true`: the listener consumes every event. */
    fun onTouch(event: MotionEvent): Boolean {
        // A disabled view still consumes events, so no tap or hold starts.
        if (!view.isEnabled) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // fired is reset for every new gesture.
                downX = event.x; downY = event.y; fired = false
                view.isPressed = true
                view.postDelayed(longPress, holdMs)
            }
            MotionEvent.ACTION_UP -> {
                // Read before cancel() clears it. A move past the slop has already unpressed the
                // view, so no tap follows.
                val pressed = view.isPressed
                cancel()
                if (pressed && !fired) {
                    view.playSoundEffect(SoundEffectConstants.CLICK)
                    tap()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving past the touch slop drops the press.
                if (hypot(event.x - downX, event.y - downY) > slop) cancel()
            }
            MotionEvent.ACTION_CANCEL -> cancel()
        }
        return true
    }

    private fun cancel() {
        view.removeCallbacks(longPress)
        view.isPressed = false
    }
}
