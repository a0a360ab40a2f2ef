package org.soldator

import org.json.JSONArray
import org.json.JSONObject

/**
 * The array's JSON objects; a null array gives an empty list and
 * non-object entries are skipped.
 */
internal fun JSONArray?.objects(): List<JSONObject> {
    if (this == null) return emptyList()
    // optJSONObject gives null for non-object entries, and mapNotNull drops them.
    return (0 until length()).mapNotNull { optJSONObject(it) }
}
