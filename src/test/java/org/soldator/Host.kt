package org.soldator

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowServiceManager
import java.time.Duration

/** The device the app runs on here: Robolectric, set up as the tests and the start example need. */
object Host {
    /** No framework credential service, so androidx.credentials takes the stand-in provider. */
    fun setUpDevice() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = "org.soldator.PasswordProviderService"
            metaData = Bundle().apply {
                putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", StandInPasswordProvider::class.java.name)
            }
        })
        StandInPasswordProvider.passwords.clear()
        // Frames come as the clock moves, so a view that draws every frame lets idle() end.
        ShadowChoreographer.setPaused(true)
    }

    fun launch(match: String, factory: String? = null): ActivityController<VeraActivity> {
        setUpDevice()
        val intent = Intent(RuntimeEnvironment.getApplication(), VeraActivity::class.java)
        factory?.let { intent.putExtra(VeraActivity.EXTRA_HUD_FACTORY, it) }
        val controller = Robolectric.buildActivity(VeraActivity::class.java, intent).create()
        controller.get().game.match = match
        controller.start().resume().visible()
        // A few frames: the window's first traversal attaches the views.
        idle(100)
        return controller
    }

    fun idle(ms: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Dispatches one event to the activity, as the system would, with a pointer per point (ids 0, 1, ...). */
    fun touch(
        activity: VeraActivity, action: Int, vararg points: Pair<Float, Float>,
        source: Int = InputDevice.SOURCE_TOUCHSCREEN, tool: Int = MotionEvent.TOOL_TYPE_FINGER,
        buttons: Int = 0, downTime: Long = SystemClock.uptimeMillis(),
    ): Boolean {
        val props = points.indices.map { MotionEvent.PointerProperties().apply { id = it; toolType = tool } }
        val coords = points.map { (x, y) -> MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f } }
        val ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, points.size, props.toTypedArray(),
            coords.toTypedArray(), 0, buttons, 1f, 1f, 0, 0, source, 0)
        return try { activity.dispatchTouchEvent(ev) } finally { ev.recycle() }
    }

    fun center(view: View): Pair<Float, Float> {
        val at = IntArray(2)
        view.getLocationInWindow(at)
        return at[0] + view.width / 2f to at[1] + view.height / 2f
    }

    /** A finger press and release on [view], held for [ms]. */
    fun press(activity: VeraActivity, view: View, ms: Long = 0) {
        val (x, y) = center(view)
        val down = SystemClock.uptimeMillis()
        touch(activity, MotionEvent.ACTION_DOWN, x to y, downTime = down)
        idle(ms)
        touch(activity, MotionEvent.ACTION_UP, x to y, downTime = down)
        idle()
    }

    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** The shown view whose text is [label]. */
    fun labelled(root: View, label: String): TextView =
        views(root).filterIsInstance<TextView>().single { it.text.toString() == label && it.isShown }
}
