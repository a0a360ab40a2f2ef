/*
 * A Robolectric test shares a file through the "org.soldator.mods" FileProvider authority. It
 * checks that the content and metadata read back through the resolver, and that a file outside the
 * Mods folder gets no URI.
 */
package org.soldator

import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ModZipFileProviderTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aModZipIsSharedByContentUriAndNothingElse() {
        // Four bytes are written so that the size column has a known value of 4.
        val zip = File(app.filesDir, "Mods/tanks.zip").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(80, 75, 5, 6)) }
        val uri = FileProvider.getUriForFile(app, "org.soldator.mods", zip)
        assertArrayEquals(zip.readBytes(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            // The display name is only the file name, not its path under filesDir.
            assertEquals("tanks.zip", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(4L, it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        // FileProvider caches its roots for the process, so both cases share one test.
        val other = File(app.filesDir, "config.toml").apply { writeText("x") }
        // config.toml lies outside Mods, so getUriForFile refuses it with an
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { FileProvider.getUriForFile(app, "org.soldator.mods", other) }
    }
}
