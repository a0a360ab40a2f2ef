package org.soldator

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import kotlin.math.min

class AssetImportJob private constructor() : AutoCloseable {
  @Volatile
  private var cancelled = false
  private var published = false
  private var onCancel: Runnable? = null

  @Synchronized
  private fun cancel(): Boolean {
    if (published) return false
    cancelled = true
    onCancel?.run()
    return true
  }

  /** Runs [action] at cancellation, or now if cancellation already happened. */
  @Synchronized
  fun whenCancelled(action: Runnable) {
    if (cancelled) {
      action.run()
    } else {
      onCancel = action
    }
  }

  /**
     * @throws Cancelled when the importer cancelled this job.
     */
  @Throws(Cancelled::class)
  fun checkCancelled() {
    if (cancelled) throw Cancelled()
  }

  /**
     * Imports one confirmed source and publishes its configuration together.
     *
     * [copy] fills a private staging directory under [filesDirectory]. Cancellation can cross
     * only before the install rename. After it, the installed game and its config build as one
     * unit, and any failure removes both.
     */
  fun run(
    filesDirectory: File,
    copy: Copy,
    config: Config
  ): File {
    checkCancelled()
    val staging = Files.createTempDirectory(filesDirectory.toPath(), STAGING_PREFIX)
    var installed: Path = staging
    try {
      val gameInStaging = copy.into(staging.toFile()).toPath()
      if (!gameInStaging.startsWith(staging)) {
        throw IOException("the copy named a folder outside the import")
      }
      synchronized(this) {
        checkCancelled()
        val installedStaging = staging.resolveSibling(INSTALLED_PREFIX + staging.fileName.toString().removePrefix(STAGING_PREFIX))
        Files.move(staging, installedStaging, StandardCopyOption.ATOMIC_MOVE)
        installed = installedStaging
        val game = installedStaging.resolve(staging.relativize(gameInStaging)).toFile()
        val contents = config.forDirectory(game)
        val temporary = Files.createTempFile(filesDirectory.toPath(), ".config-", ".tmp")
        try {
          FileOutputStream(temporary.toFile()).use { output ->
            output.write(contents.toByteArray(StandardCharsets.UTF_8))
            output.fd.sync()
          }
          Files.move(
            temporary,
            File(filesDirectory, "config.toml").toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
          )
          published = true
        } finally {
          Files.deleteIfExists(temporary)
        }
        return game
      }
    } finally {
      if (!published) deleteTree(installed)
    }
  }

  /** Removes staging folders left behind by earlier imports. */
  fun removeAbandoned(filesDirectory: File) {
    val leftovers =
      filesDirectory.listFiles()
        ?.filter { it.isDirectory && it.name.startsWith(STAGING_PREFIX) }
        .orEmpty()
    val hdLeftovers =
      File(filesDirectory, "Mods").listFiles()
        ?.filter { it.isDirectory && it.name.startsWith(HD_STAGING_PREFIX) }
        .orEmpty()
    (leftovers + hdLeftovers).forEach { leftover ->
      try {
        deleteTree(leftover.toPath())
      } catch (_: IOException) {
        // The next import retry will try again.
      }
    }
  }

  /**
     * Streams a ZIP into `directory`, then returns the folder holding the archives.
     *
     * @param directory created as needed and filled; an existing game is the caller's concern
     * @throws IOException
     * when cancellation crosses, the space runs out, or the archive is damaged
     */
  @Throws(IOException::class)
  fun unzip(
    input: InputStream,
    directory: File,
    progress: Progress
  ): File {
    unpack(input, directory, progress)
    return gameFolder(directory)
  }

  /**
     * Unpacks several ZIPs under one import and returns the folder holding the merged game.
     *
     * Every stream comes from the caller's resolver and is closed here. Entries that collide over
     * one destination overwrite earlier entries.
     *
     * @throws IOException
     * when cancellation crosses, a stream fails, or the archives together lack the game
     */
  @Throws(IOException::class)
  fun unzipAll(
    inputs: List<() -> InputStream>,
    directory: File,
    progress: Progress
  ): File {
    inputs.forEach { acquire ->
      acquire().use { stream -> unpack(stream, directory, progress) }
    }
    return gameFolder(directory)
  }

  /**
     * Moves the `VERA HD` folder of the game's installation into [mods], if one is present.
     */
  @Throws(IOException::class)
  fun adoptHdPack(
    filesDirectory: File,
    game: File,
    mods: File
  ): Boolean {
    val files = filesDirectory.toPath()
    var installation = game.toPath()
    while (true) {
      val parent = installation.parent ?: break
      if (parent == files) break
      installation = parent
    }
    if (installation.parent != files) return false
    val pack = installation.resolve(HD_FOLDER)
    if (!Files.isDirectory(pack)) return false
    makeDirectory(mods)
    replaceHdPack(pack, mods)
    return true
  }

  @Throws(IOException::class)
  private fun replaceHdPack(
    pack: Path,
    mods: File
  ) {
    val target = File(mods, HD_FOLDER).toPath()
    val aside = Files.createTempDirectory(mods.toPath(), HD_STAGING_PREFIX)
    try {
      if (Files.exists(target)) {
        Files.move(target, aside.resolve("old"), StandardCopyOption.ATOMIC_MOVE)
      }
      Files.move(pack, target, StandardCopyOption.ATOMIC_MOVE)
    } finally {
      deleteTree(aside)
    }
  }

  /**
     * Installs the HD pack folder of `input` into `mods`, replacing any installed pack.
     *
     * Both the previous pack and the replacement remain intact until the whole ZIP unpacks.
     *
     * @throws IOException when cancellation crosses, a stream fails, or the ZIP holds no pack
     */
  @Throws(IOException::class)
  fun installHdPack(
    input: InputStream,
    mods: File,
    progress: Progress
  ) {
    makeDirectory(mods)
    val staging = Files.createTempDirectory(mods.toPath(), HD_STAGING_PREFIX)
    try {
      unpack(input, staging.toFile(), progress, HD_FOLDER)
      val pack = staging.resolve(HD_FOLDER)
      if (!Files.isDirectory(pack)) throw IOException("that ZIP is not the HD pack")
      checkCancelled()
      replaceHdPack(pack, mods)
    } finally {
      deleteTree(staging)
    }
  }

  @Throws(IOException::class)
  private fun unpack(
    input: InputStream,
    directory: File,
    progress: Progress,
    onlyTopComponent: String? = null
  ) {
    var entries = 0
    try {
      ZipInputStream(
        if (input is BufferedInputStream) {
          input
        } else {
          BufferedInputStream(input, BUFFER_BYTES)
        },
        StandardCharsets.ISO_8859_1
      ).use { zip ->
        val buffer = ByteArray(BUFFER_BYTES)
        while (true) {
          checkCancelled()
          val entry = zip.nextEntry ?: break
          entries++
          if (onlyTopComponent != null &&
            entry.name.split('/', '\\').first() != onlyTopComponent
          ) {
            continue
          }
          val out = entryFile(directory, entry.name)
          if (entry.isDirectory || entry.name.endsWith('\\')) {
            makeDirectory(out)
            continue
          }
          val parent = out.parentFile ?: throw IOException("cannot create ${entry.name}")
          makeDirectory(parent)
          BufferedOutputStream(FileOutputStream(out), BUFFER_BYTES).use { output ->
            while (true) {
              checkCancelled()
              val count = zip.read(buffer)
              if (count < 0) break
              output.write(buffer, 0, count)
              progress.copied(count.toLong())
            }
          }
        }
      }
    } catch (damaged: IOException) {
      if (isStorageFull(damaged)) throw NoSpace(-1, directory.usableSpace)
      if (damaged is ZipException || damaged is EOFException) {
        throw IOException(
          "cannot read that ZIP (${damaged.message}); copy it again or zip the game folder again",
          damaged
        )
      }
      throw damaged
    }
    if (entries == 0) throw IOException("found no files in that ZIP")
  }

  override fun close() {
    ACTIVE.compareAndSet(this, null)
  }

  interface Copy {
    /**
         * Copies every entry below `directory`, then reports the game folder inside it.
         *
         * @throws IOException
         */
    @Throws(IOException::class)
    fun into(directory: File): File
  }

  interface Config {
    /**
         * Renders the configuration naming the game under `directory`.
         */
    @Throws(IOException::class)
    fun forDirectory(directory: File): String
  }

  interface Progress {
    /**
         * Reports `bytes` freshly written.
         */
    fun copied(bytes: Long)
  }

  class Cancelled : IOException("Import cancelled")

  /**
     * The storage cannot hold an import of this size.
     */
  class NoSpace(
    val needed: Long,
    val free: Long
  ) : IOException(
    "not enough free space: ${needed shr 20} MB needed, ${free shr 20} MB free"
  )

  companion object {
    /** Folder name of the HD pack. */
    const val HD_FOLDER = "VERA HD"
    private const val PACK_GAME_FOLDER = ""
    private const val STAGING_PREFIX = "ra2-staging-"
    private val ACTIVE = AtomicReference<AssetImportJob?>(null)
    private const val INSTALLED_PREFIX = "ra2-import-"
    private const val HD_STAGING_PREFIX = ".vera-hd-"

    /** Free space required above every file an import unpacks or configures. */
    @JvmField
        val SPARE_BYTES = 64L shl 20

    private const val BUFFER_BYTES = 64 * 1024

    /** Archives a game folder must hold. */
    private val REQUIRED_ARCHIVES: List<String> = listOf("language.mix", "ra2.mix")

    /** True when [error] or one of its causes reports a full storage. */
    @JvmStatic
        fun isStorageFull(error: Throwable): Boolean {
      var cause: Throwable? = error
      while (cause != null) {
        val message = cause.message.orEmpty()
        if (message.contains("ENOSPC") || message.contains("No space left")) return true
        cause = cause.cause
      }
      return false
    }

    @JvmStatic
        fun isHdPack(name: String): Boolean {
      val top = name.split('/', '\\').first()
      return top == HD_FOLDER || top == PACK_GAME_FOLDER
    }

    fun missingArchives(names: Iterable<String>): List<String> {
      val present = names.mapTo(HashSet()) { it.lowercase() }
      return REQUIRED_ARCHIVES.filter { it !in present }
    }

    /** Starts the one mutation allowed at a time, or returns null while another is active. */
    @JvmStatic
        fun begin(): AssetImportJob? {
      val job = AssetImportJob()
      return if (ACTIVE.compareAndSet(null, job)) job else null
    }

    /**
     * Cancels the active import, if any. A job already publishing refuses.
     */
    @JvmStatic
        fun cancelActive(): Boolean {
      val job = ACTIVE.get()
      return job?.cancel() ?: false
    }

    @JvmStatic
    @Throws(IOException::class)
    fun child(
      directory: File,
      name: String
    ): File {
      if (name.isEmpty() ||
        name == "." ||
        name == ".." ||
        name.indexOf('/') >= 0 ||
        name.indexOf('\\') >= 0 ||
        name.indexOf('\u0000') >= 0 ||
        File(name).isAbsolute
      ) {
        throw IOException("Invalid file name in the chosen folder")
      }
      val child = File(directory, name).canonicalFile
      if (directory.canonicalFile != child.parentFile) {
        throw IOException("File escapes the import folder")
      }
      return child
    }

    @Throws(IOException::class)
    private fun entryFile(
      directory: File,
      name: String
    ): File {
      val steps = name.split('/', '\\')
      if (name.startsWith('/') || name.startsWith('\\') || ".." in steps) {
        throw IOException("the ZIP has a path outside its folder: $name")
      }
      return steps
        .filter { it.isNotEmpty() && it != "." }
        .fold(directory) { acc, step -> child(acc, step) }
    }

    @Throws(IOException::class)
    private fun makeDirectory(directory: File) {
      if (!directory.isDirectory && !directory.mkdirs()) {
        throw IOException("cannot create ${directory.name}")
      }
    }

    /**
     * Finds the single archive-bearing folder the unpacked ZIP describes.
     *
     * @throws IOException
     * when no folder, or two, holds the game
     */
    @Throws(IOException::class)
    private fun gameFolder(directory: File): File {
      var level = listOf(directory)
      var closest = REQUIRED_ARCHIVES
      while (level.isNotEmpty()) {
        val children = mutableListOf<File>()
        val games = mutableListOf<File>()
        level.forEach { folder ->
          val files = folder.listFiles().orEmpty()
          val (folders, archives) = files.partition { it.isDirectory }
          val missing = missingArchives(archives.map { it.name })
          if (missing.isEmpty()) games += folder
          if (missing.size < closest.size) closest = missing
          children += folders
        }
        when (games.size) {
          0 -> level = children
          1 -> return games[0]
          else -> throw IOException("that ZIP holds more than one game folder")
        }
      }
      throw IOException("that ZIP has no ${closest.joinToString(", ")}")
    }

    @Throws(IOException::class)
    private fun deleteTree(root: Path) {
      Files.walkFileTree(
        root,
        object : SimpleFileVisitor<Path>() {
          override fun visitFile(
            file: Path,
            attributes: BasicFileAttributes
          ): FileVisitResult {
            Files.delete(file)
            return FileVisitResult.CONTINUE
          }

          override fun postVisitDirectory(
            directory: Path,
            error: IOException?
          ): FileVisitResult {
            if (error != null) throw error
            Files.delete(directory)
            return FileVisitResult.CONTINUE
          }
        }
      )
    }

    /**
     * The unpacked bytes listed in the ZIP central directory, or null when it cannot be read.
     */
    @JvmStatic
    @JvmOverloads
        fun unpackedSize(
      channel: FileChannel,
      only: String? = null
    ): Long? =
      try {
        centralDirectorySize(channel, only)
      } catch (_: IOException) {
        null
      } catch (_: IllegalArgumentException) {
        null
      } catch (_: IndexOutOfBoundsException) {
        null
      }

    @Throws(IOException::class)
    private fun centralDirectorySize(
      zip: FileChannel,
      onlyTopComponent: String?
    ): Long? {
      val size = zip.size()
      if (size < END_RECORD_BYTES) return null
      val tailLength = min(size, END_RECORD_BYTES + 0xffff.toLong()).toInt()
      val tail = readAt(zip, size - tailLength, tailLength)
      var end = tailLength - END_RECORD_BYTES.toInt()
      // Comments put the record anywhere in the tail.
      while (end >= 0 && tail.getInt(end) != 0x06054b50) end--
      if (end < 0) return null
      var entries = tail.getShort(end + 10).toLong() and 0xffff
      var directorySize = tail.getInt(end + 12).toLong() and 0xffffffffL
      var directoryOffset = tail.getInt(end + 16).toLong() and 0xffffffffL
      if (end >= ZIP64_LOCATOR_BYTES && tail.getInt(end - ZIP64_LOCATOR_BYTES) == 0x07064b50) {
        val record = readAt(zip, tail.getLong(end - ZIP64_LOCATOR_BYTES + 8), ZIP64_END_RECORD_BYTES)
        if (record.getInt(0) != 0x06064b50) return null
        entries = record.getLong(32)
        directorySize = record.getLong(40)
        directoryOffset = record.getLong(48)
      }
      if (directorySize > MAX_CENTRAL_DIRECTORY_BYTES ||
        directoryOffset + directorySize > size
      ) {
        return null
      }
      val directory = readAt(zip, directoryOffset, directorySize.toInt())
      var total = 0L
      var at = 0
      for (index in 0 until entries) {
        if (directory.getInt(at) != 0x02014b50) return null
        var unpacked = directory.getInt(at + 24).toLong() and 0xffffffffL
        val nameLength = directory.getShort(at + 28).toInt() and 0xffff
        val extraLength = directory.getShort(at + 30).toInt() and 0xffff
        val commentLength = directory.getShort(at + 32).toInt() and 0xffff
        if (unpacked == 0xffffffffL) {
          // The true length sits in the ZIP64 extra field.
          var extra = at + ENTRY_RECORD_BYTES + nameLength
          val extraEnd = extra + extraLength
          while (extra + 4 <= extraEnd) {
            val id = directory.getShort(extra).toInt() and 0xffff
            val length = directory.getShort(extra + 2).toInt() and 0xffff
            if (id == 0x0001 && length >= 8) {
              unpacked = directory.getLong(extra + 4)
              break
            }
            extra += length + 4
          }
        }
        val counted =
          when {
            onlyTopComponent == null -> true
            else -> {
              val name = ByteArray(nameLength)
              for (i in name.indices) {
                name[i] = directory.get(at + ENTRY_RECORD_BYTES + i)
              }
              String(name, StandardCharsets.ISO_8859_1).split(
                '/', '\\'
              ).first() == onlyTopComponent
            }
          }
        if (counted) total += unpacked
        at += ENTRY_RECORD_BYTES + nameLength + extraLength + commentLength
      }
      return total
    }

    @Throws(IOException::class)
    private fun readAt(
      zip: FileChannel,
      position: Long,
      length: Int
    ): ByteBuffer {
      val buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN)
      while (buffer.hasRemaining()) {
        if (zip.read(buffer, buffer.position() + position) < 0) throw EOFException()
      }
      buffer.flip()
      return buffer
    }

    private const val ENTRY_RECORD_BYTES = 46
    private const val END_RECORD_BYTES = 22L
    private const val MAX_CENTRAL_DIRECTORY_BYTES = 256L shl 20
    private const val ZIP64_END_RECORD_BYTES = 56
    private const val ZIP64_LOCATOR_BYTES = 20
  }
}
