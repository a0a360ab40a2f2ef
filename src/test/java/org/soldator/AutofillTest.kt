/*
 * Tests the autofill overlay on a launched VeraActivity and the AutofillVirtualState behind it.
 * The game reports its login fields between beginFields and endFields. The overlay must offer only
 * the visible fields to the autofill framework and pass fills for known visible fields back to the
 * game. It must drop fills while a session is held, after it is cancelled and after it commits.
 * The state tests pin down which hints count as a password field and the diff endFields returns as
 * focus moves and the field set changes.
 */
package org.soldator

import android.app.assist.AssistStructure
import android.text.InputType
import android.util.SparseArray
import android.view.autofill.AutofillValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AutofillTest {
    /**
     * Input type of the password field, compared against the input types of the structure's nodes.
     */
    private val password = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD

    /** The game shows a name and a password field, and optionally a hidden one. */
    private fun AutofillOverlayView.showLogin(focused: Int = 1) {
        beginFields()
        addField(1, "username", InputType.TYPE_CLASS_TEXT, 10, 20, 200, 40, true, "al")
        addField(2, "password", password, 10, 70, 200, 40, true, "")
        // Field 3 passes false where the others pass true, and the tests treat it as hidden: it is
        // absent from the structure and a fill naming it is dropped.
        addField(3, "emailAddress", InputType.TYPE_CLASS_TEXT, 10, 120, 200, 40, false, "")
        endFields(focused)
    }

    /**
     * The text values the framework would hand to autofill, keyed by virtual field id.
     */
    private fun fill(vararg values: Pair<Int, String>) = SparseArray<AutofillValue>().apply {
        values.forEach { (id, text) -> put(id, AutofillValue.forText(text)) }
    }

    @Test
    fun fieldsAreOfferedAndAFillReachesTheGame() {
        val activity = Host.launch(File("stubs/match.json").readText()).get()
        activity.autofill.showLogin()
        val builder = AssistStructure.ViewNodeBuilder()
        activity.autofill.dispatchProvideAutofillStructure(builder, 0)
        // Only the two visible fields become child nodes; emailAddress is left out.
        val nodes = (0 until builder.childCount).map { builder.viewNode.getChildAt(it) }
        assertEquals(listOf("username", "password"), nodes.map { it.autofillHints!!.single() })
        assertEquals(listOf(InputType.TYPE_CLASS_TEXT, password), nodes.map { it.inputType })
        assertEquals(listOf("al", ""), nodes.map { it.autofillValue!!.textValue.toString() })
        assertEquals(listOf(10 to 20, 10 to 70), nodes.map { it.left to it.top })
        // Focus follows showLogin's default of field 1.
        assertEquals(listOf(true, false), nodes.map { it.isFocused })
        activity.autofill.autofill(fill(1 to "bob", 2 to "secret"))
        // Both values reach the game together as one map.
        assertEquals(listOf(mapOf(1 to "bob", 2 to "secret")), activity.game.filled)
    }

    @Test
    fun fillsAreRefusedForHiddenOrUnknownFieldsHeldOrEndedSessions() {
        val activity = Host.launch(File("stubs/match.json").readText()).get()
        val overlay = activity.autofill
        overlay.showLogin()
        // A fill naming any hidden or unknown id is rejected whole: bob reaches the game from
        // neither of these two.
        overlay.autofill(fill(1 to "bob", 3 to "hidden"))
        overlay.autofill(fill(1 to "bob", 9 to "unknown"))
        // Fills are refused while held, after cancel, and after commit, even though the fields
        // were shown again before the commit.
        overlay.holdSession()
        overlay.autofill(fill(1 to "bob"))
        overlay.cancelSession()
        overlay.showLogin()
        overlay.commitSession()
        overlay.autofill(fill(1 to "bob"))
        assertEquals(emptyList<Map<Int, String>>(), activity.game.filled)
    }

    @Test
    fun onlyAPasswordFieldLetsTheSessionCommit() {
        // A password hint counts only on a visible field, and newPassword counts as one.
        val state = AutofillVirtualState()
        state.beginFields()
        state.addField(1, "username", 0, 0, 0, 10, 10, true, "")
        state.addField(2, "password", 0, 0, 20, 10, 10, false, "")
        state.endFields(1, 0, 0)
        assertFalse(state.hasPasswordField())
        state.beginFields()
        state.addField(1, "username", 0, 0, 0, 10, 10, true, "")
        state.addField(2, "newPassword", 0, 0, 20, 10, 10, true, "")
        state.endFields(1, 0, 0)
        assertTrue(state.hasPasswordField())
    }

    @Test
    fun focusMovesExitBeforeEnterAndANewFieldSetRestarts() {
        val state = AutofillVirtualState()
        // Adds the given ids with the same text, field n at left 10 and top 20 × n. endFields adds
        // 5 and 7 to left and top.
        fun snapshot(focused: Int, text: String, vararg ids: Int): AutofillSyncDiff? {
            state.beginFields()
            ids.forEach { state.addField(it, "h$it", 0, 10, 20 * it, 100, 15, true, text) }
            return state.endFields(focused, 5, 7)
        }
        // The first set reports no texts, no restart and no exited field, and focus enters field 1
        // at (10 + 5, 20 + 7) = (15, 27).
        assertEquals(AutofillSyncDiff(emptyList(), false, null, 1 to AutofillRect(15, 27, 100, 15)), snapshot(1, "", 1, 2))
        // Both texts change to a, so both are reported. Focus moves from 1 to 2, so 1 exits and 2
        // enters at (15, 40 + 7) = (15, 47).
        assertEquals(AutofillSyncDiff(listOf(1 to "a", 2 to "a"), false, 1, 2 to AutofillRect(15, 47, 100, 15)), snapshot(2, "a", 1, 2))
        // Adding field 3 changes the field set, so the session restarts and no exit is reported.
        val restarted = snapshot(2, "a", 1, 2, 3)!!
        assertTrue(restarted.restartSession)
        assertNull(restarted.exitedId)
    }
}
