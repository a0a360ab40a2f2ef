/*
 * Tests AssetImportJob using ZIPs built in memory and a temporary folder. It covers a full import
 * into files plus its config, refusal of malformed or ambiguous archives, cancellation, merging
 * several archives, HD pack install and adoption, removal of abandoned staging, and reading the
 * unpacked size from the central directory. Each test opens a job with begin() and closes it
 * through use, because a second begin() returns null while one is open. The progress sink ignores
 * byte counts, and the config writes one line naming the game directory, so config.toml can be
 * compared exactly.
 */
package org.soldator

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class AssetImportJobTest {
    @get:Rule
    val temp = TemporaryFolder()
    private val progress = object : AssetImportJob.Progress {
        override fun copied(bytes: Long) {}
    }
    /**
     * Writes one line naming the directory it is given, so a test can compare config.toml against
     * the installed path.
     */
    private val config = object : AssetImportJob.Config {
        override fun forDirectory(directory: File) = "game = \"${directory.path}\"\n"
    }
    /**
     * A minimal game folder. RA2.MIX is accepted in upper case even though the refusal messages
     * name ra2.mix, so the required-name check ignores case while the installed file keeps its own
     * name.
     */
    private val game = arrayOf("Game/RA2.MIX" to "ra2", "Game/language.mix" to "lang")

    /**
     * begin() returns null while another job is still open, hence the safe call before close.
     */
    @After
    fun endJobs() {
        // Releases any job a failing test left active.
        while (AssetImportJob.cancelActive()) AssetImportJob.begin()?.close()
    }

    /**
     * Stores one text entry per pair, in order and with the name exactly as given, so unsafe paths
     * such as ../ or a leading slash reach unzip unchanged.
     */
    private fun zip(vararg entries: Pair<String, String>) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { out ->
            entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()) }
        }
    }.toByteArray()

    /**
     * Unzips a built archive into a fresh folder and returns the message of the IOException it
     * must throw; any other outcome fails the test.
     */
    private fun unzipError(vararg entries: Pair<String, String>) = assertThrows(IOException::class.java) {
        AssetImportJob.begin()!!.use { it.unzip(ByteArrayInputStream(zip(*entries)), temp.newFolder(), progress) }
    }.message!!

    /**
     * Adapts an in-memory ZIP to the Copy step that run() takes, unzipping it with the same job
     * into whatever directory run() supplies.
     */
    private fun copyOf(job: AssetImportJob, bytes: ByteArray) = object : AssetImportJob.Copy {
        override fun into(directory: File) = job.unzip(ByteArrayInputStream(bytes), directory, progress)
    }

    @Test
    fun importsAGameAndItsConfigAsOneUnit() {
        val files = temp.newFolder("files")
        // run() copies the game, then writes config.toml pointing at it; the folder it returns is
        // the game directory itself, one level below the import folder.
        val installed = AssetImportJob.begin()!!.use { it.run(files, copyOf(it, zip(*game)), config) }
        assertEquals("ra2", File(installed, "RA2.MIX").readText())
        assertEquals("lang", File(installed, "language.mix").readText())
        assertEquals("game = \"${installed.path}\"\n", File(files, "config.toml").readText())
        // Only config.toml and one import folder are left in files.
        assertEquals(listOf("config.toml", installed.parentFile.name), files.list()!!.sorted())
    }

    @Test
    fun zipsWithoutExactlyOneSafeGameAreRefused() {
        // Missing required names are listed sorted and comma-separated.
        assertEquals("that ZIP has no language.mix", unzipError("Game/ra2.mix" to "x"))
        assertEquals("that ZIP has no language.mix, ra2.mix", unzipError("readme.txt" to "x"))
        // Two folders that each hold a complete game are refused rather than one being chosen.
        assertEquals("that ZIP holds more than one game folder",
            unzipError(*game, "Copy/ra2.mix" to "x", "Copy/language.mix" to "x"))
        assertTrue(unzipError("Game/../ra2.mix" to "x").startsWith("the ZIP has a path outside"))
        assertTrue(unzipError("/Game/ra2.mix" to "x").startsWith("the ZIP has a path outside"))
        assertEquals("found no files in that ZIP", unzipError())
        assertThrows(IOException::class.java) {
            AssetImportJob.begin()!!.use { job ->
                val damaged = zip(*game).copyOf(45)
                job.unzip(ByteArrayInputStream(damaged), temp.newFolder(), progress)
            }
        }.let { assertTrue(it.message, it.message!!.startsWith("cannot read that ZIP")) }
    }

    /**
     * Cancelling from inside the copy step still makes run() throw Cancelled, calls the
     * whenCancelled callback and leaves files empty. While the first job is open, a second begin()
     * gets null.
     */
    @Test
    fun cancellingBeforeTheInstallLeavesNothingAndOneJobRunsAtATime() {
        val files = temp.newFolder("files")
        var told = false
        AssetImportJob.begin()!!.use { job ->
            assertNull(AssetImportJob.begin())
            job.whenCancelled { told = true }
            val copy = object : AssetImportJob.Copy {
                override fun into(directory: File): File {
                    // This job is the active one, so cancelActive reports true. The copy then
                    // completes anyway, so the cancellation is acted on after copying and before
                    // anything is installed.
                    assertTrue(AssetImportJob.cancelActive())
                    return copyOf(job, zip(*game)).into(directory)
                }
            }
            assertThrows(AssetImportJob.Cancelled::class.java) { job.run(files, copy, config) }
        }
        assertTrue(told)
        assertEquals(0, files.list()!!.size)
    }

    @Test
    fun severalZipsMergeIntoOneGame() {
        // Each part is a factory for a fresh stream. One archive holds RA2.MIX and the other
        // language.mix, and only together do they make a full game.
        val parts = listOf(zip(game[0]), zip(game[1])).map { bytes -> { ByteArrayInputStream(bytes) } }
        val folder = AssetImportJob.begin()!!.use { it.unzipAll(parts, temp.newFolder(), progress) }
        assertEquals(setOf("RA2.MIX", "language.mix"), folder.list()!!.toSet())
    }

    @Test
    fun hdPackInstallsReplacesAndIsAdoptedFromAGame() {
        val mods = File(temp.root, "files/Mods")
        AssetImportJob.begin()!!.use { job ->
            job.installHdPack(ByteArrayInputStream(zip("VERA HD/a.png" to "1", "Other/b.png" to "2")), mods, progress)
            // A second pack replaces the first whole: a.png goes and only c.png remains.
            job.installHdPack(ByteArrayInputStream(zip("VERA HD/c.png" to "3")), mods, progress)
            assertEquals(listOf("VERA HD"), mods.list()!!.toList())
            assertEquals(listOf("c.png"), File(mods, "VERA HD").list()!!.toList())
            // A pack with no VERA HD folder is refused.
            assertThrows(IOException::class.java) {
                job.installHdPack(ByteArrayInputStream(zip("Other/b.png" to "2")), mods, progress)
            }
            // An imported game whose VERA HD folder sits beside Game rather than inside it.
            // adoptHdPack moves that folder into Mods, replacing what was there, and returns true.
            val gameDir = File(temp.root, "files/ra2-import-1/Game").apply { mkdirs() }
            File(gameDir.parentFile, "VERA HD/d.png").apply { parentFile.mkdirs(); writeText("4") }
            assertTrue(job.adoptHdPack(File(temp.root, "files"), gameDir, mods))
            assertEquals(listOf("d.png"), File(mods, "VERA HD").list()!!.toList())
            assertFalse(File(gameDir.parentFile, "VERA HD").exists())
        }
    }

    @Test
    fun abandonedStagingIsRemovedAndInstalledGamesKept() {
        val files = temp.newFolder("files")
        // One staging folder, one hidden HD staging folder under Mods, and one installed import.
        // Only the import survives, and Mods stays but ends up empty.
        listOf("ra2-staging-1/x", "Mods/.vera-hd-2/y", "ra2-import-3/Game/ra2.mix").forEach {
            File(files, it).apply { parentFile.mkdirs(); writeText("") }
        }
        AssetImportJob.begin()!!.use { it.removeAbandoned(files) }
        assertEquals(setOf("Mods", "ra2-import-3"), files.list()!!.toSet())
        assertEquals(0, File(files, "Mods").list()!!.size)
    }

    @Test
    fun unpackedSizeComesFromTheCentralDirectory() {
        // The two entries unpack to 5 and 3 bytes: 8 in all, or 5 when only entries under VERA HD
        // are counted.
        val file = temp.newFile("pack.zip").apply { writeBytes(zip("VERA HD/a" to "12345", "Game/b" to "123")) }
        FileChannel.open(file.toPath()).use {
            assertEquals(8L, AssetImportJob.unpackedSize(it))
            assertEquals(5L, AssetImportJob.unpackedSize(it, "VERA HD"))
        }
        val text = temp.newFile("notes.txt").apply { writeText("no zip here at all") }
        // A file with no ZIP central directory gives null instead of throwing.
        FileChannel.open(text.toPath()).use { assertNull(AssetImportJob.unpackedSize(it)) }
    }
}
