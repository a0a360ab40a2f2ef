package org.soldator

/** One virtual autofill field. */
internal data class AutofillField(
    val id: Int,
    val hint: String,
    val inputType: Int,
    val bounds: AutofillRect,
    var text: String,
    var visible: Boolean,
)
