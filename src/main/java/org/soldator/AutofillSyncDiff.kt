package org.soldator

/** Side effects needed to make the platform state match a new field snapshot. */
internal data class AutofillSyncDiff(
    val valueChanges: List<Pair<Int, String>>,
    val restartSession: Boolean,
    val exitedId: Int?,
    val entered: Pair<Int, AutofillRect>?,
)
