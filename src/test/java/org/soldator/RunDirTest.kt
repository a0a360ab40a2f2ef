/*
 * Tests that RunDir.validate accepts only an existing folder inside the given files folder and
 * returns its canonical form. Each rejected input yields null.
 */
package org.soldator

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.nio.file.Files

class RunDirTest {
    @get:Rule
    val temp = TemporaryFolder()

    @Test
    fun aFolderInsideTheFilesFolderIsTheRunDir() {
        val files = temp.newFolder("files")
        val run = File(files, "run").apply { mkdir() }
        // The expected value is the canonical file, not the raw path that was passed in.
        assertEquals(run.canonicalFile, RunDir.validate(run.path, files))
    }

    @Test
    fun everythingElseIsRejected() {
        val files = temp.newFolder("files")
        File(files, "run").mkdir()
        val sibling = temp.newFolder("files2")
        val link = File(files, "out").toPath()
        // The link sits inside files but resolves to the sibling folder, so only a check on the
        // resolved path can reject it.
        Files.createSymbolicLink(link, sibling.toPath())
        // Rejected inputs: the files folder itself, a sibling, a ".." escape, a symlink escape, a
        // relative path, a NUL character, a missing folder, an empty string and null. Each input
        // doubles as the assertion message.
        listOf(
            files.path, sibling.path, "${files.path}/run/../..", link.toString(),
            "files/run", "${files.path}/run\u0000", "${files.path}/missing", "", null,
        ).forEach { assertNull(it, RunDir.validate(it, files)) }
    }
}
