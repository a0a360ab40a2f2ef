/*
 * Keeps the last reported snapshot of a virtual autofill tree and works out what changed with each
 * new one. Callers call beginFields, then addField once per field, then endFields, which compares
 * the staged map with the stored one and returns text changes, a reset flag and focus exit and
 * entry. Once hold is called, fills are refused until clear.
 */
package org.soldator

internal class AutofillVirtualState {
    private val fields = linkedMapOf<Int, AutofillField>()
    private var staged: MutableMap<Int, AutofillField>? = null
    var focusedId = -1
        private set
    private var focusedScreenBounds: AutofillRect? = null
    private var submitted = false

    fun beginFields() {
        staged = linkedMapOf()
    }

    fun addField(
        id: Int, hint: String, inputType: Int, left: Int, top: Int, width: Int, height: Int,
        visible: Boolean, text: String
    ) {
        // Does nothing unless beginFields was called first; a repeated id replaces the earlier
        // field.
        staged?.put(id, AutofillField(id, hint, inputType, AutofillRect(left, top, width, height), text, visible))
    }

    fun endFields(focused: Int, hostScreenX: Int, hostScreenY: Int): AutofillSyncDiff? {
        // Without a matching beginFields there is nothing to compare, so no diff is returned.
        val next = staged ?: return null
        staged = null
        fun schema(fields: Collection<AutofillField>) = fields
            .filter { it.visible }
            .sortedBy { it.id }
            .map { it.id to it.hint }
        // A change in the set of visible fields restarts the session instead of
        // reporting text changes against the old fields.
        val schemaReset = schema(fields.values).let { it.isNotEmpty() && it != schema(next.values) }
        val changedText = if (schemaReset) emptyList() else
            next.values.mapNotNull { f ->
                val old = fields[f.id]
                // For example, field 3 holding "a" and then "ab" reports 3 to "ab", but only if it
                // is visible and existed before.
                if (old == null || old.text == f.text || !f.visible) null else f.id to f.text
            }
        val previousFocus = focusedId
        val nextFocus = next[focused]?.takeIf { it.visible }
        val id = nextFocus?.id ?: -1
        val bounds = nextFocus?.bounds?.offset(hostScreenX, hostScreenY)
        fields.clear()
        fields.putAll(next)
        var exited: Int? = null
        var entered: Pair<Int, AutofillRect>? = null
        if (schemaReset) {
            // A reset reports no exit, and it reports an entry only when the focused field is
            // visible.
            focusedId = id; focusedScreenBounds = bounds; bounds?.let { entered = id to it }
        } else if (id != previousFocus) {
            if (previousFocus != -1) exited = previousFocus
            focusedId = id
            focusedScreenBounds = bounds
            bounds?.let { entered = id to it }
        } else if (bounds != null && bounds != focusedScreenBounds) {
            focusedScreenBounds = bounds
            entered = id to bounds
        }
        return AutofillSyncDiff(changedText, schemaReset, exited, entered)
    }

    fun canFill(id: Int) = !submitted && fields[id]?.visible == true

    fun updateFilledText(id: Int, text: String): Boolean {
        if (!canFill(id)) return false
        fields.getValue(id).text = text
        return true
    }

    fun visibleFields() = fields.values.filter { it.visible }.sortedBy { it.id }
    fun hasPasswordField() = fields.values.any { it.visible && (it.hint == "password" || it.hint == "newPassword") }

    fun hold() {
        submitted = true
    }

    fun clear() {
        submitted = false; staged = null; fields.clear(); focusedId = -1; focusedScreenBounds = null
    }
}
