/*
 * Checks VeraHeadless.run. --version returns a summary of the argument count and working
 * directory. A lone --format, no arguments at all, an argument containing a NUL, or a directory
 * not starting with / each throws IllegalArgumentException.
 */
package org.soldator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HeadlessTest {
    @Test
    fun versionRunsInTheNativeLibrary() {
        assertEquals("--version ok: 0 more argument(s) in /work", VeraHeadless.run(arrayOf("--version"), "/work"))
    }

    @Test
    fun badArgumentsAreRefusedBeforeNativeCode() {
        listOf(
            arrayOf("--format") to "/work", emptyArray<String>() to "/work",
            arrayOf("--probe", "a\u0000b") to "/work", arrayOf("--probe") to "work",
        ).forEach { (args, dir) ->
            assertThrows(IllegalArgumentException::class.java) { VeraHeadless.run(args, dir) }
        }
    }
}
