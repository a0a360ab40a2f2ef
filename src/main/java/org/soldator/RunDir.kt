package org.soldator

import java.io.File
import java.io.IOException

object RunDir {
    const val EXTRA_RUN_DIR = "org.soldator.RUN_DIR"

    const val EXTRA_EXIT_CODE = "org.soldator.EXIT_CODE"

    const val ACTION_SPAWN = "org.soldator.action.SPAWN"

    const val REJECTED_EXIT_CODE = 2

    const val REJECTED = "rejected"

    /**
     * Resolves [raw] to an existing directory strictly inside [filesDir],
     * or returns null.
     */
    fun validate(raw: String?, filesDir: File): File? {
        // An embedded NUL character is rejected before the path reaches the file system.
        if (raw.isNullOrEmpty() || raw.indexOf(0.toChar()) >= 0) return null
        val asked = File(raw)
        // A relative path would resolve against the process working
        // directory, not against [filesDir].
        if (!asked.isAbsolute) return null
        return try {
            val home = filesDir.canonicalFile
            // Canonicalizing resolves `..` and symlinks, so a path like `files/../x` cannot pass
            // as inside.
            val run = asked.canonicalFile
            // The run dir must exist and sit strictly below [filesDir].
            if (run == home || !run.isDirectory) return null
            // Compared per path component, so a sibling such as `files2`
            // does not count as inside `files`.
            if (run.toPath().startsWith(home.toPath())) run else null
        } catch (e: IOException) {
            // A path that cannot be canonicalized counts as invalid.
            null
        }
    }
}
