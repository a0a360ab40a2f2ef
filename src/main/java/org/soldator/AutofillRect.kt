package org.soldator

/** Screen rectangle of a virtual autofill field. */
internal data class AutofillRect(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int,
) {
    /**
     * Exclusive edge, e.g. left 10 plus width 30 gives 40.
     */
    val right: Int get() = left + width
    val bottom: Int get() = top + height

    fun offset(dx: Int, dy: Int): AutofillRect = copy(
        left = left + dx,
        top = top + dy,
    )
}
