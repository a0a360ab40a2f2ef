package org.soldator

import android.view.MotionEvent
import android.view.View

/**
 * Native HUD shown over the game view.
 */
interface GameHud {
    /**
     * Root view of the HUD, placed over the game view.
     */
    val view: View

    /** Return true when a hardware motion event belongs to the HUD. */
    fun ownsHardwarePress(event: MotionEvent): Boolean

    /** Called when the game's foreground state changes. */
    fun setForeground(resumed: Boolean)
}
