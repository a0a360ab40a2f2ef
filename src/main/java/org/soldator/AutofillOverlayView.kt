/*
 * Connects a caller that describes text fields to Android's AutofillManager. Each update runs
 * beginFields, then addField once per field, then endFields with the focused id. endFields passes
 * the snapshot and this view's screen position to the state object, then replays the returned diff
 * as platform notifications. The framework reads the visible fields through
 * onProvideAutofillVirtualStructure and pushes filled values through autofill, which updates the
 * state and reports them to onFill.
 */
package org.soldator

import android.content.Context
import android.graphics.Rect
import android.util.SparseArray
import android.view.View
import android.view.ViewStructure
import android.view.autofill.AutofillManager
import android.view.autofill.AutofillValue
import android.widget.EditText

/**
 * Invisible, non-focusable view that exposes virtual text fields to the Android autofill
 * framework and reports values filled into them through [onFill].
 */
class AutofillOverlayView(
    context: Context,
    private val onFill: (ids: IntArray, values: Array<String>) -> Unit,
) : View(context) {

    /**
     * May be null; every call goes through ?. so a missing service turns each call into a no-op.
     */
    private val manager = context.getSystemService(AutofillManager::class.java)
    private val state = AutofillVirtualState()
    /**
     * Reused buffer for getLocationOnScreen, so endFields does not allocate an array on each call.
     */
    private val screenOrigin = IntArray(2)

    init {
        // Autofill must include this view so that it is asked for its virtual structure. The
        // remaining flags keep it out of focus, touch and drawing.
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_YES
        isFocusable = false
        isClickable = false
        setWillNotDraw(true)
    }

    /** Starts a new field snapshot; fields are added with [addField] and applied by [endFields]. */
    fun beginFields() = state.beginFields()

    fun addField(
        id: Int,
        hint: String,
        inputType: Int,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        visible: Boolean,
        text: String,
    ) = state.addField(id, hint, inputType, left, top, width, height, visible, text)

    fun endFields(focused: Int) {
        getLocationOnScreen(screenOrigin)
        // A null result means nothing needs replaying, and no notification is sent.
        val diff = state.endFields(
            focused = focused,
            hostScreenX = screenOrigin[0],
            hostScreenY = screenOrigin[1],
        ) ?: return

        // Notifications run in this order: cancel, value changes, exit, then enter. This way the
        // newly entered field is reported after any cancel.
        if (diff.restartSession) {
            // The open session no longer matches the fields, so cancel it.
            manager?.cancel()
        }
        diff.valueChanges.forEach { (id, text) ->
            manager?.notifyValueChanged(this, id, AutofillValue.forText(text))
        }
        diff.exitedId?.let { manager?.notifyViewExited(this, it) }
        diff.entered?.let { (id, bounds) ->
            manager?.notifyViewEntered(this, id, Rect(bounds.left, bounds.top, bounds.right, bounds.bottom))
        }
    }

    /** Holds the current session. */
    fun holdSession() = state.hold()

    /** Commit only if a password-type field contributed to this session; cancel otherwise. */
    fun commitSession() {
        // The state is cleared whether the session was committed or cancelled.
        if (state.hasPasswordField()) manager?.commit() else manager?.cancel()
        state.clear()
    }

    /** Cancels the session and clears the fields. */
    fun cancelSession() {
        manager?.cancel()
        state.clear()
    }

    override fun onProvideAutofillVirtualStructure(structure: ViewStructure, flags: Int) {
        super.onProvideAutofillVirtualStructure(structure, flags)
        val fields = state.visibleFields()
        if (fields.isEmpty()) return
        val host = structure.autofillId ?: return
        // Only visible fields become children. The list index is the child slot, while field.id is
        // the virtual autofill id.
        structure.setChildCount(fields.size)
        fields.forEachIndexed { index, field ->
            structure.newChild(index)?.apply {
                setAutofillId(host, field.id)
                setClassName(EditText::class.java.name)
                if (field.hint.isNotEmpty()) setAutofillHints(arrayOf(field.hint))
                setInputType(field.inputType)
                setAutofillType(AUTOFILL_TYPE_TEXT)
                setAutofillValue(AutofillValue.forText(field.text))
                setDimens(
                    field.bounds.left,
                    field.bounds.top,
                    0,
                    0,
                    field.bounds.width,
                    field.bounds.height,
                )
                setEnabled(true)
                setFocusable(true)
                setFocused(field.id == state.focusedId)
                setVisibility(VISIBLE)
            }
        }
    }

    override fun autofill(values: SparseArray<AutofillValue>) {
        super.autofill(values)
        // All or nothing: if any id in the batch fails canFill, the whole fill is ignored.
        if ((0 until values.size()).any { index -> !state.canFill(values.keyAt(index)) }) return
        val ids = ArrayList<Int>(values.size())
        val texts = ArrayList<String>(values.size())
        for (index in 0 until values.size()) {
            val id = values.keyAt(index)
            // Null or non-text values are skipped.
            val text = values.valueAt(index)?.takeIf { it.isText }?.textValue?.toString() ?: continue
            if (!state.updateFilledText(id, text)) continue
            manager?.notifyValueChanged(this, id, AutofillValue.forText(text))
            ids += id
            texts += text
        }
        // ids and texts are parallel arrays, and onFill is called only when at least one value was
        // accepted.
        if (ids.isNotEmpty()) onFill(ids.toIntArray(), texts.toTypedArray())
    }
}
