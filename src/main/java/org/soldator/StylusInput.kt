package org.soldator

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.MotionEvent
import kotlin.math.hypot

/** Stylus pressure below this does not fire a hold. */
private const val HEAVY_PRESSURE = 0.25f

/** How long a stylus press lasts before a hold fires. */
private const val LONG_PRESS_MS = 400L

/**
 * Stylus, mouse and touchpad input, plus the Pencil double-click broadcast.
 */
class StylusInput(
    private val activity: Activity,
    /** Receives each forwarded event and whether it came from a pencil or stylus device. */
    private val pointer: (MotionEvent, Boolean) -> Unit,
    /** Pencil double-click, with the uptime it arrived at. */
    private val assist: (Long) -> Unit,
    /** Stylus long-press at its down position, with the uptime it fired at. */
    private val hold: (x: Float, y: Float, timeMs: Long) -> Unit,
) {
    /** True for mouse, touchpad, stylus and eraser input. */
    fun isHardwarePointer(event: MotionEvent): Boolean {
        val source = event.source
        // Only the first pointer's tool type is examined.
        val tool = event.getToolType(0)
        val mouse = source and InputDevice.SOURCE_MOUSE ==
            InputDevice.SOURCE_MOUSE
        val touchpad = source and InputDevice.SOURCE_TOUCHPAD ==
            InputDevice.SOURCE_TOUCHPAD
        // A stylus source reporting a finger tool is treated as touch, not stylus.
        val stylus = (source and InputDevice.SOURCE_STYLUS ==
            InputDevice.SOURCE_STYLUS && tool != MotionEvent.TOOL_TYPE_FINGER) ||
            tool == MotionEvent.TOOL_TYPE_STYLUS ||
            tool == MotionEvent.TOOL_TYPE_ERASER
        // A mouse tool type counts even when the source lacks the mouse bit.
        val mouseTool = tool == MotionEvent.TOOL_TYPE_MOUSE
        return mouse || touchpad || stylus || mouseTool
    }

    /** Tracks stylus holds, then hands the event to [pointer]. */
    fun forward(event: MotionEvent) {
        trackHold(event)
        // Every event is forwarded, stylus or not.
        pointer(event, isPencil(event))
    }

    /**
     * Hold runnables run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /** Stylus travel of more than 8dp cancels a pending hold. */
    private val holdDeadZone by lazy {
        // Computed on first use; at density 2.75 this is 22px.
        activity.resources.displayMetrics.density * 8f
    }
    private var holdRunnable: Runnable? = null
    private var downX = 0f
    private var downY = 0f
    /** Pressure of the latest stylus event; checked when the hold fires. */
    private var lastPressure = 0f
    private var receiver: BroadcastReceiver? = null

    fun pause() {
        // Drops the receiver and any pending hold; call register() again to resume double-clicks.
        unregister()
        cancelHold()
    }

    private fun cancelHold() {
        holdRunnable?.let { handler.removeCallbacks(it) }
        holdRunnable = null
    }

    private fun trackHold(event: MotionEvent) {
        val tool = event.getToolType(0)
        if (tool != MotionEvent.TOOL_TYPE_STYLUS &&
            tool != MotionEvent.TOOL_TYPE_ERASER) return
        // Updated on every stylus event, so the hold checks pressure at the latest move, not at
        // the down.
        lastPressure = event.pressure
        // MotionEvent objects are recycled, so the anchor is copied now.
        val anchorX = event.x
        val anchorY = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new down replaces any hold still pending from an earlier press.
                cancelHold()
                downX = event.x
                downY = event.y
                val runnable = Runnable {
                    // Cleared first, so later MOVE events skip the distance check.
                    holdRunnable = null
                    // The activity may have closed during the delay.
                    if (activity.isFinishing || activity.isDestroyed) return@Runnable
                    // A light press held for the full delay fires nothing.
                    if (lastPressure < HEAVY_PRESSURE) return@Runnable
                    // Reports the down position, not where the stylus is now.
                    hold(anchorX, anchorY, SystemClock.uptimeMillis())
                }
                holdRunnable = runnable
                handler.postDelayed(runnable, LONG_PRESS_MS)
            }
            // Distance is measured from the down point, not from the previous move.
            MotionEvent.ACTION_MOVE ->
                if (holdRunnable != null &&
                    hypot(event.x - downX, event.y - downY) > holdDeadZone) {
                    cancelHold()
                }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> cancelHold()
        }
    }

    /** Listens for the Pencil double-click broadcast; does nothing if already registered. */
    fun register() {
        // A second receiver would deliver each double-click twice.
        if (receiver != null) return
        val action = "com.oplus.ipemanager.action.PENCIL_DOUBLE_CLICK"
        val permission = "com.oplus.ipemanager.permission.receiver.DOUBLE_CLICK"
        val listener = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == action) {
                    assist(SystemClock.uptimeMillis())
                }
            }
        }
        try {
            // The broadcast comes from another app, so the receiver is
            // exported; the permission limits who may send it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.registerReceiver(listener,
                    IntentFilter(action), permission, /* scheduler= */ null,
                    Context.RECEIVER_EXPORTED)
            } else {
                // Below API 33 there is no export flag, so only the permission restricts senders.
                @Suppress("UnspecifiedRegisterReceiverFlag")
                activity.registerReceiver(listener,
                    IntentFilter(action), permission, null)
            }
            receiver = listener
        } catch (e: SecurityException) {
            // A failed registration only loses double-click; other input keeps working.
            Log.w("Soldator", "pencil double-click receiver unavailable: ${e.message}")
        }
    }

    fun unregister() {
        // Does nothing when no receiver is registered.
        receiver?.let { activity.unregisterReceiver(it) }
        receiver = null
    }

    /** True when the event's device name mentions Pencil or Stylus. */
    private fun isPencil(event: MotionEvent): Boolean {
        // An unknown device counts as not a pencil.
        val name = InputDevice.getDevice(event.deviceId)?.name ?: return false
        return name.contains("Pencil", ignoreCase = true) ||
            name.contains("Stylus", ignoreCase = true)
    }
}
