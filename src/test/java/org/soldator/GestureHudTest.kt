/*
 * Launches VeraActivity with a named HUD factory and feeds it touch events through Host. It then
 * checks what reaches the game: pointer events forwarded as mouse input, and JSON commands for HUD
 * gestures. The clock advances in frames so the HUD can lay out and animate. sent() and received()
 * both clear what they return, so each assertion sees only what happened since the last read.
 */
package org.soldator

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.MotionEvent.ACTION_CANCEL
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_SCROLL
import android.view.MotionEvent.ACTION_UP
import android.view.MotionEvent.BUTTON_PRIMARY
import android.view.MotionEvent.BUTTON_TERTIARY
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.math.ln

/** The gesture HUD through VeraActivity, on a 960 x 540 dp screen at density 1. */
@RunWith(RobolectricTestRunner::class)
class GestureHudTest {
    private val match = File("stubs/match.json").readText()
    private val mouse = InputDevice.SOURCE_MOUSE
    private lateinit var activity: VeraActivity

    private fun start(state: String = match) {
        // Ten frames let the HUD lay out before any input.
        activity = Host.launch(state, "com.y700.ra2hud.Y700HudFactory").get()
        frames(10)
    }

    /**
     * Each frame advances the main looper by 17 ms, roughly one display frame.
     */
    private fun frames(n: Int) = repeat(n) { Host.idle(17) }

    /**
     * Swaps the match state the game reports, then waits four frames for the HUD to pick it up.
     */
    private fun show(state: JSONObject) {
        activity.game.match = state.toString()
        frames(4)
    }

    /**
     * Leaves out commands whose c value starts with safe.
     */
    private fun sent() = activity.game.commands.filter { !it.startsWith("""{"c":"safe"""") }.also { activity.game.commands.clear() }

    /**
     * Reduces each forwarded pointer to action, x, y, buttons and source.
     */
    private fun received() = activity.game.pointers.map { listOf(it.action, it.x, it.y, it.buttonState, it.source) }
        .also { activity.game.pointers.clear() }

    private fun mouseAt(action: Int, x: Float, y: Float, buttons: Int = 0) = listOf(action, x, y, buttons, mouse)

    /**
     * Every event of a gesture shares one down time, as a real gesture's events do.
     */
    private fun fingers(action: Int, down: Long, vararg points: Pair<Float, Float>) =
        Host.touch(activity, action, *points, downTime = down)

    /** A finger down at the first point, moved through the others, held [holdMs] before moving. */
    private fun stroke(vararg points: Pair<Float, Float>, holdMs: Long = 0) {
        val down = SystemClock.uptimeMillis()
        fingers(ACTION_DOWN, down, points.first())
        // Waiting before the first move is what turns a press into a hold, which opens the radial
        // wheel.
        if (holdMs > 0) Host.idle(holdMs)
        points.drop(1).forEach { fingers(ACTION_MOVE, down, it) }
        fingers(ACTION_UP, down, points.last())
        Host.idle()
    }

    private fun tap(x: Float, y: Float) = stroke(x to y)

    /**
     * Map taps are forwarded immediately: a press with the primary button, then a release with no
     * buttons.
     */
    @Test
    fun aTapOnTheMapReachesTheGameAsAPrimaryClick() {
        start()
        tap(600f, 200f)
        assertEquals(listOf(mouseAt(ACTION_DOWN, 600f, 200f, BUTTON_PRIMARY), mouseAt(ACTION_UP, 600f, 200f)), received())
    }

    @Test
    fun aDragIsABoxAndASecondFingerTurnsASmallBoxIntoAPan() {
        start()
        stroke(300f to 200f, 320f to 200f, 340f to 210f)
        assertEquals(listOf(mouseAt(ACTION_DOWN, 300f, 200f, BUTTON_PRIMARY), mouseAt(ACTION_MOVE, 320f, 200f, BUTTON_PRIMARY),
            mouseAt(ACTION_MOVE, 340f, 210f, BUTTON_PRIMARY), mouseAt(ACTION_UP, 340f, 210f)), received())
        // In this stroke the box has moved only 10 dp when a second finger lands. The forwarded
        // press is cancelled at its last point, and the two fingers' 20 dp move becomes a pan
        // whose dx is the negative of that move.
        val down = SystemClock.uptimeMillis()
        fingers(ACTION_DOWN, down, 300f to 200f)
        fingers(ACTION_MOVE, down, 310f to 200f)
        fingers(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 310f to 200f, 400f to 200f)
        fingers(ACTION_MOVE, down, 330f to 200f, 420f to 200f)
        fingers(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 330f to 200f, 420f to 200f)
        fingers(ACTION_UP, down, 330f to 200f)
        assertEquals(listOf(mouseAt(ACTION_DOWN, 300f, 200f, BUTTON_PRIMARY), mouseAt(ACTION_MOVE, 310f, 200f, BUTTON_PRIMARY),
            mouseAt(ACTION_CANCEL, 310f, 200f)), received())
        assertEquals(listOf("""{"c":"pan","dx":-20,"dy":-0}"""), sent())
    }

    /**
     * With nothing aimed, a still two-finger tap deselects; with an aim in the state, the same tap
     * cancels the aim.
     */
    @Test
    fun aQuickStillTwoFingerTapDeselectsOrCancelsTheAim() {
        start()
        for (state in listOf(JSONObject(match), JSONObject(match).put("aim", "nuke"))) {
            show(state)
            val down = SystemClock.uptimeMillis()
            fingers(ACTION_DOWN, down, 300f to 200f)
            fingers(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 300f to 200f, 400f to 200f)
            fingers(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 300f to 200f, 400f to 200f)
            fingers(ACTION_UP, down, 300f to 200f)
        }
        assertEquals(listOf("""{"c":"deselect"}""", """{"c":"cancelAim"}"""), sent())
    }

    /**
     * After a 300 ms hold, the drag direction picks from the wheel. With the stub match, up gives
     * attack-move and left gives guard, while a 5 dp move picks nothing. With an own building
     * selected, up repairs and down sells; with an empty selection, right sends an event command.
     */
    @Test
    fun theRadialWheelSendsTheOrderOfItsContext() {
        start()
        stroke(500f to 250f, 500f to 150f, holdMs = 300)
        Host.idle(30)
        // The first held stroke is also forwarded as a primary click at its press point, read
        // before the later strokes.
        assertEquals(listOf(mouseAt(ACTION_DOWN, 500f, 250f, BUTTON_PRIMARY), mouseAt(ACTION_UP, 500f, 250f)), received())
        stroke(500f to 250f, 400f to 250f, holdMs = 300)
        stroke(500f to 250f, 505f to 250f, holdMs = 300)
        val building = JSONObject("""{"id":"GAPILE","mine":true,"building":true}""")
        show(JSONObject(match).put("selection", JSONArray().put(building)))
        stroke(500f to 250f, 500f to 150f, holdMs = 300)
        stroke(500f to 250f, 500f to 350f, holdMs = 300)
        show(JSONObject(match).put("selection", JSONArray()))
        stroke(500f to 250f, 600f to 250f, holdMs = 300)
        assertEquals(listOf("""{"c":"order","order":"attackMove"}""", """{"c":"order","order":"guard"}""",
            """{"c":"building","action":"repair"}""", """{"c":"building","action":"sell"}""", """{"c":"event"}"""), sent())
    }

    @Test
    fun theGroupFanSelectsCentresAssignsAndClears() {
        start()
        // Group button at (152, 313); its fan ring runs from 41 to 77 dp out: group 1 up, 2 right.
        stroke(152f to 313f, 152f to 253f)
        // Picking group 1 a second time sends it with center set.
        stroke(152f to 313f, 152f to 253f)
        // Flicking right to group 2 sends it with assign.
        stroke(152f to 313f, 212f to 313f)
        // Carrying the stroke past group 1 to 90 dp out, beyond the ring's 77 dp edge, clears that
        // group.
        stroke(152f to 313f, 152f to 253f, 152f to 223f)
        // A stylus that opens the fan keeps its gesture when it leaves the button.
        val down = SystemClock.uptimeMillis()
        for ((action, x) in listOf(ACTION_DOWN to 152f, ACTION_MOVE to 212f, ACTION_UP to 212f))
            Host.touch(activity, action, x to 313f, source = InputDevice.SOURCE_STYLUS or InputDevice.SOURCE_TOUCHSCREEN,
                tool = MotionEvent.TOOL_TYPE_STYLUS, downTime = down)
        assertEquals(listOf("""{"c":"group","n":1}""", """{"c":"group","n":1,"center":true}""",
            """{"c":"group","n":2,"assign":true}""", """{"c":"group","n":1,"clear":true}""",
            """{"c":"group","n":2,"assign":true}"""), sent())
        // None of the fan strokes reach the game as pointer events.
        assertEquals(emptyList<Any>(), received())
    }

    @Test
    fun zoomDetentsSendWheelStepsOrTheMiddleButton() {
        start()
        // Tapping (42, 23) expands the zoom track; three frames let it open.
        tap(42f, 23f)
        frames(3)
        // The expanded track's detents sit at x 28, 76 and 124; zoom goes to 1.25 then back to 1.0.
        stroke(124f to 23f, 76f to 23f)
        // Four wheel steps per doubling of zoom: log2(1.25) × 4 ≈ 1.288.
        val wheel = (ln(1.25) / ln(2.0) * 4).toFloat()
        // Going to 1.25 scrolls at the screen centre (480, 270). Coming back to 1.0 is sent as a
        // middle-button click there, not as a negative scroll.
        assertEquals(listOf(VeraGame.Pointer(ACTION_SCROLL, 480f, 270f, 0, wheel, mouse, false),
            VeraGame.Pointer(ACTION_DOWN, 480f, 270f, BUTTON_TERTIARY, 0f, mouse, false),
            VeraGame.Pointer(ACTION_UP, 480f, 270f, 0, 0f, mouse, false)), activity.game.pointers)
    }

    @Test
    fun deployBadgeAimOkAndFilterCellsSendTheirCommands() {
        start()
        // This tap sends the deploy order.
        tap(242f, 392f)
        // Filter cell 1 of 2 spans (434, 496) to (478, 530); its picture is the game's "unit:E1".
        val shot = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888)
        activity.window.decorView.draw(Canvas(shot))
        // One screenshot pixel inside the cell equals an entry of the picture the game returned
        // for unit:E1, showing that the cell draws that picture.
        assertEquals(activity.game.picture("unit:E1")[2 + 8 + 6], shot.getPixel(469, 503))
        // Tapping the cell selects every unit of type E1.
        tap(456f, 513f)
        // The target rect is given in screen fractions: x 0.4 × 960 = 384, y 0.4 × 540 = 216, 192
        // wide and 54 tall. Its bottom is therefore at 270, and the OK button starts 14 dp below.
        val aiming = JSONObject(match).put("aim", "nuke").put("column", JSONArray("[0.8, 0, 0.2, 1]"))
            .put("aimAt", JSONObject("""{"x":0.4,"y":0.4,"w":0.2,"h":0.1}"""))
        show(aiming)
        // The OK button sits 14 dp under the target: (446, 284) to (514, 310).
        tap(480f, 297f)
        // While aiming, a long one-finger drag sends cancelAim instead of drawing a box.
        stroke(300f to 300f, 900f to 300f)
        assertEquals(listOf("""{"c":"order","order":"deploy"}""", """{"c":"selectType","id":"E1"}""",
            """{"c":"confirm"}""", """{"c":"cancelAim"}"""), sent())
    }

    @Test
    fun editModeSavesMovedButtonsAndCancelRestoresThem() {
        start()
        // Taps (42, 23), then (228, 23) to enter edit mode, drags the button at y 392 sideways,
        // then taps Save or Cancel.
        fun edit(fromX: Float, toX: Float, button: Float) {
            tap(42f, 23f)
            frames(3)
            tap(228f, 23f)
            frames(2)
            stroke(fromX to 392f, toX to 392f)
            // The panel's Save (x 385) and Cancel (x 575) buttons sit at y 175.
            tap(button, 175f)
            frames(2)
        }
        // The button first at x 152 is moved to 300 and saved, and a relaunch keeps it there. The
        // second edit moves it to 450 but cancels, so a tap at 300 still reaches it and sends its
        // deselect.
        edit(152f, 300f, 385f)
        start()
        edit(300f, 450f, 575f)
        tap(300f, 392f)
        assertEquals(listOf("""{"c":"deselect"}"""), sent())
    }

    /**
     * The state's column puts a sidebar over the right fifth, from x 768, so a tap at 900 is
     * passed to the game as a plain touch. With a menu open, a map tap is passed through the same
     * way. Both arrive with touchscreen source and no buttons, and no command is sent.
     */
    @Test
    fun theSidebarAndAnOpenMenuAreLeftToTheGame() {
        start()
        show(JSONObject(match).put("column", JSONArray("[0.8, 0, 0.2, 1]")))
        tap(900f, 300f)
        show(JSONObject(match).put("menu", true))
        tap(600f, 200f)
        val finger = InputDevice.SOURCE_TOUCHSCREEN
        assertEquals(listOf(listOf(ACTION_DOWN, 900f, 300f, 0, finger), listOf(ACTION_UP, 900f, 300f, 0, finger),
            listOf(ACTION_DOWN, 600f, 200f, 0, finger), listOf(ACTION_UP, 600f, 200f, 0, finger)), received())
        assertEquals(emptyList<String>(), sent())
    }
}
