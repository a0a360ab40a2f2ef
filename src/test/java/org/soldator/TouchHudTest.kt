/*
 * Robolectric tests drive VeraActivity's touch HUD against the stub game. Each test launches on
 * the match state from stubs/match.json, swaps in variants of that JSON through game.match,
 * presses HUD keys by label and compares the JSON commands the game received. The helpers fix the
 * call order: set the state, let one poll and one layout frame run, then press and read. A few
 * tests build a TouchHud directly with their own state, send and picture functions to watch
 * safe-area reports and picture reads.
 */
package org.soldator

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Insets
import android.view.DisplayCutout
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TouchHudTest {
    /**
     * The path is relative to the working directory of the test run.
     */
    private val match = File("stubs/match.json").readText()
    /**
     * Same state with an empty selection; the tests use it for the case where none of the player's
     * units are selected.
     */
    private val noUnits = JSONObject(match).put("selection", JSONArray()).toString()

    /**
     * Drops safe-area reports and then clears the list, so each call returns only the commands
     * sent since the previous call.
     */
    private fun VeraActivity.sent(): List<String> =
        game.commands.filter { !it.startsWith("""{"c":"safe"""") }.also { game.commands.clear() }

    private fun VeraActivity.show(state: String) {
        game.match = state
        // The next poll, then a frame to lay the controls out.
        Host.idle(100)
        Host.idle(20)
    }

    /**
     * The tests below pass 500 ms for a hold and the default 0 for a tap.
     */
    private fun VeraActivity.press(label: String, ms: Long = 0) = Host.press(this, Host.labelled(hud.view, label), ms)

    /**
     * isShown is false when any ancestor is hidden, so a key inside a hidden panel does not count.
     */
    private fun VeraActivity.shown(label: String) = Host.views(hud.view).any { it is HudKey && it.isShown && it.text == label }

    @Test
    fun tappingATeamWithMembersSelectsIt() {
        val activity = Host.launch(match).get()
        activity.press("1")
        assertEquals(listOf("""{"c":"group","n":1}"""), activity.sent())
    }

    @Test
    fun teamKeysSelectCentreAssignAndJoinOrDisband() {
        val activity = Host.launch(match).get()
        activity.press("1")
        // A second tap on the same team centres on it.
        activity.press("1")
        // The 400 ms pauses keep the next tap from being read as a repeat of the previous one.
        Host.idle(400)
        activity.press("2")
        Host.idle(400)
        activity.show(noUnits)
        // Tapping 2 assigned the selection to team 2; with nothing selected, tapping 3 sends
        // nothing, so four presses give three commands.
        activity.press("3")
        assertEquals(listOf("""{"c":"group","n":1}""", """{"c":"group","n":1,"center":true}""",
            """{"c":"group","n":2,"assign":true}"""), activity.sent())
        activity.show(match)
        // Holding a team key offers Join and Disband, which send add and clear for that team.
        activity.press("1", 500)
        activity.press("Join")
        activity.press("1", 500)
        activity.press("Disband")
        assertEquals(listOf("""{"c":"group","n":1,"add":true}""", """{"c":"group","n":1,"clear":true}"""), activity.sent())
    }

    @Test
    fun holdingForceFireTogglesItsLock() {
        val activity = Host.launch(match).get()
        activity.press("Force fire", 500)
        activity.show(JSONObject(match).put("orderLock", "forceFire").toString())
        // Once the state reports the lock, a second hold releases it, and a plain tap sends the
        // order without a lock field.
        activity.press("Force fire", 500)
        activity.press("Force fire")
        assertEquals(listOf("""{"c":"order","order":"forceFire","lock":true}""",
            """{"c":"order","order":"forceFire","lock":false}""", """{"c":"order","order":"forceFire"}"""), activity.sent())
    }

    @Test
    fun buildingKeysShowOnlyWithoutOwnUnitsAndPrimaryOnlyForAFactory() {
        val activity = Host.launch(match).get()
        assertFalse(activity.shown("Repair"))
        assertTrue(activity.shown("Deploy"))
        activity.show(noUnits)
        assertTrue(activity.shown("Repair") && activity.shown("Sell") && activity.shown("Primary"))
        assertFalse(activity.shown("Deploy"))
        // A building that is not a factory keeps Sell but loses Primary.
        activity.show(JSONObject(noUnits).put("building", JSONObject("""{"factory":false,"makes":[]}""")).toString())
        assertTrue(activity.shown("Sell"))
        assertFalse(activity.shown("Primary"))
    }

    @Test
    fun cameoTapAndHoldSelectUnitsOrOrderItems() {
        val activity = Host.launch(match).get()
        // Cells are looked up afresh because the state change replaces what they show.
        fun cells() = Host.views(activity.hud.view).filterIsInstance<HudCameo>()
        Host.press(activity, cells()[0])
        // With units selected, a tap selects that type and a hold selects all of it; with none
        // selected, the cells become build items, where a tap orders and a hold sends right:true.
        Host.press(activity, cells()[0], 500)
        activity.show(noUnits)
        assertEquals(listOf("GI", "Engineer"), cells().map { it.contentDescription })
        Host.press(activity, cells()[0])
        Host.press(activity, cells()[0], 500)
        assertEquals(listOf("""{"c":"selectType","id":"E1"}""", """{"c":"selectAllType","id":"E1"}""",
            """{"c":"cameo","id":"E1"}""", """{"c":"cameo","id":"E1","right":true}"""), activity.sent())
    }

    @Test
    fun infoPanelSelectsAndCloses() {
        val activity = Host.launch(match).get()
        // The id 101 comes from the info panel's object in match.json.
        activity.press("Select")
        activity.press("Close")
        assertEquals(listOf("""{"c":"selectObject","id":101}""", """{"c":"closeInfo"}"""), activity.sent())
    }

    @Test
    fun chatSendsTrimmedTextAndNothingWhenEmpty() {
        val activity = Host.launch(match).get()
        // The padded text is sent trimmed; the whitespace-only text closes the dialog but sends
        // nothing.
        listOf("  hello all ", "   ").forEach { text ->
            activity.press("Chat")
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val input = Host.views(dialog.window!!.decorView).filterIsInstance<EditText>().single()
            input.setText(text)
            input.onEditorAction(EditorInfo.IME_ACTION_SEND)
            Host.idle()
            assertFalse(dialog.isShowing)
        }
        assertEquals(listOf("""{"c":"chat","text":"hello all"}"""), activity.sent())
    }

    @Test
    fun aimControlsTakeThePlaceAimRectGives() {
        val activity = Host.launch(match).get()
        activity.show(JSONObject(match).put("aim", "nuke")
            .put("aimAt", JSONObject("""{"x":0.4,"y":0.5,"w":0.2,"h":0.1}""")).toString())
        // The aim panel is the parent of the Confirm key, so its measured size feeds aimRect.
        val aim = Host.labelled(activity.hud.view, "Confirm").parent as View
        val hud = activity.hud.view
        // The expected box is recomputed from the live HUD and panel sizes rather than hard-coded.
        val expected = aimRect(AimAnchor(0.4f, 0.5f, 0.2f, 0.1f, 0f, 0f, 0f, 0f),
            hud.width, hud.height, aim.width, aim.height, 0, 0, 4, 6, emptyList())
        assertEquals(expected, AimRect(aim.left, aim.top, aim.width, aim.height))
        activity.press("Confirm")
        assertEquals(listOf("""{"c":"confirm"}"""), activity.sent())
    }

    @Test
    fun hudHidesAndSendsNothingInTheMenuOrOutsideAMatch() {
        val activity = Host.launch(match).get()
        // Captured while shown, then pressed while the HUD is hidden.
        val team = Host.labelled(activity.hud.view, "1")
        for (state in listOf(JSONObject(match).put("menu", true), JSONObject(match).put("inGame", false))) {
            activity.show(state.toString())
            assertFalse(activity.hud.view.isShown)
            Host.press(activity, team)
        }
        assertEquals(emptyList<String>(), activity.sent())
    }

    @Test
    fun aPictureOfTheWrongSizeIsNotShownNorReadAgain() {
        val activity = Host.launch(match).get()
        val reads = mutableListOf<String>()
        // The picture function returns a 2 x 2 header with one pixel instead of four. Each id is
        // read once across both shows, and the cameos fall back to their text names.
        val hud = TouchHud(activity, { activity.game.match }, {}, { reads += it; intArrayOf(2, 2, -1) })
        activity.setContentView(hud)
        hud.setForeground(true)
        Host.idle(100)
        activity.show(JSONObject(match).put("planning", true).toString())
        assertEquals(listOf("unit:E1", "unit:AMCV"), reads)
        assertEquals(listOf("GI", "MCV"), Host.views(hud).filterIsInstance<HudCameo>().map { it.text.toString() })
    }

    @Test
    fun aChangedSafeAreaIsReportedAsFractions() {
        val activity = Host.launch(match).get()
        val sent = mutableListOf<String>()
        // Sends are captured here; the null picture function supplies no images.
        val hud = TouchHud(activity, { activity.game.match }, { sent += it }, { null })
        fun layOut() {
            hud.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY))
            hud.layout(0, 0, 1000, 500)
        }
        hud.setForeground(true)
        Host.idle()
        layOut()
        // An 80 px left cutout on a 1000 px width gives x 0.08 and w 0.92.
        val cutout = DisplayCutout(Insets.of(80, 0, 0, 0), null, null, null, null)
        hud.dispatchApplyWindowInsets(WindowInsets.Builder().setDisplayCutout(cutout).build())
        layOut()
        assertEquals(listOf("""{"c":"safe","x":0,"y":0,"w":1,"h":1}""", """{"c":"safe","x":0.08,"y":0,"w":0.92,"h":1}"""),
            sent.filter { it.contains("safe") })
    }

    @Test
    fun mousePressesGoToTheGameUnlessOnAHudControl() {
        val activity = Host.launch(match).get()
        // The primary button is held during the press and released (0) on ACTION_UP.
        fun mouse(action: Int, x: Float, y: Float) = Host.touch(activity, action, x to y,
            source = InputDevice.SOURCE_MOUSE, tool = MotionEvent.TOOL_TYPE_MOUSE, buttons = if (action == MotionEvent.ACTION_UP) 0 else MotionEvent.BUTTON_PRIMARY)
        mouse(MotionEvent.ACTION_DOWN, 600f, 200f)
        mouse(MotionEvent.ACTION_UP, 600f, 200f)
        // A press away from HUD controls reaches the game surface as recorded Pointer copies, with
        // pencil false.
        assertEquals(listOf(VeraGame.Pointer(MotionEvent.ACTION_DOWN, 600f, 200f, MotionEvent.BUTTON_PRIMARY, 0f, InputDevice.SOURCE_MOUSE, false),
            VeraGame.Pointer(MotionEvent.ACTION_UP, 600f, 200f, 0, 0f, InputDevice.SOURCE_MOUSE, false)), activity.game.pointers)
        val (x, y) = Host.center(Host.labelled(activity.hud.view, "1"))
        mouse(MotionEvent.ACTION_DOWN, x, y)
        mouse(MotionEvent.ACTION_UP, x, y)
        // A press on a HUD key adds no pointers; the key sends its own command.
        assertEquals(2, activity.game.pointers.size)
        assertEquals(listOf("""{"c":"group","n":1}"""), activity.sent())
    }

    @Test
    fun pencilDoubleClickReachesTheGameOnlyWhileResumed() {
        val controller = Host.launch(match)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions("com.oplus.ipemanager.permission.receiver.DOUBLE_CLICK")
        val click = Intent("com.oplus.ipemanager.action.PENCIL_DOUBLE_CLICK")
        app.sendBroadcast(click)
        Host.idle()
        // After the pause, the second broadcast is not delivered, so only one assist is recorded.
        controller.pause()
        app.sendBroadcast(click)
        Host.idle()
        assertEquals(1, controller.get().game.assists.size)
    }
}
