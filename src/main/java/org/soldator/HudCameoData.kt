package org.soldator

/** One cameo cell: a selected unit type or a build item. */
data class HudCameoData(
    val key: String,
    val name: String,
    val id: String,
    val count: Int = 0,
    val enabled: Boolean = true,
    /** Build progress 0..1 while building or held, else null. */
    val progress: Double? = null,
    val mark: String? = null,
    val ready: Boolean = false,
    val onClick: () -> Unit,
    val onRight: () -> Unit,
) {
    /** The id whose picture the cell asks the game for: the key, "unit:" or "item:" + id. */
    val picture: String? get() = key
}
