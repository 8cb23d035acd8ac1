/*
 * Scans a disk tree under the app's native storage and reports title folders with their saves,
 * installed title data, three cache partitions, save-state folders and per-category usage, with
 * sizes summed from the files found. Partition folders come from XboxHdd.folder, and names come
 * from UTF-16 `Key=value` meta files read by the companion. Every list is rebuilt on each call,
 * with no cached state, and most are sorted largest first.
 */
package com.renrivio.haku_x.data.hdd

import android.content.Context
import android.graphics.Bitmap
import com.renrivio.haku_x.data.XprImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Browses and cleans the emulated hard disk, its cache partitions and the save states kept in the
 * app's native storage.
 */
class HddStore(context: Context) {
    val native = File(context.filesDir, "native")
    val root = File(native, "hdd")
    private val states = File(native, "states")

    /**
     * Name matching ignores case and returns the first hit in listing order. The result is null
     * when dir is missing or unreadable, because listFiles then returns null.
     */
    fun child(dir: File, name: String): File? = dir.listFiles()?.firstOrNull { it.name.equals(name, ignoreCase = true) }

    /** A title folder together with its saves. */
    class Title(val id: String, val dir: File, val name: String?, val size: Long, val saves: List<Save>) {
        val icon: File? get() = File(dir, "TitleImage.xbx").takeIf { it.isFile }
    }

    class Save(val dir: File, val name: String, val size: Long, val modified: Long) {
        val icon: File? get() = File(dir, "SaveImage.xbx").takeIf { it.isFile }
    }

    /**
     * Titles are the subfolders of UDATA and are sorted by total size. Each title's saves are its
     * own subfolders, newest first by folder modification time. A save with no readable Name falls
     * back to its folder name, but a title's name stays null.
     */
    fun saves(): List<Title> {
        val udata = child(XboxHdd.folder(root, 1), "UDATA") ?: return emptyList()

        return udata.listFiles().orEmpty().filter { it.isDirectory }.map { title ->
            Title(
                id = title.name.uppercase(),
                dir = title,
                name = meta(child(title, "TitleMeta.xbx"), "TitleName"),
                size = sizeOf(title),
                saves = title.listFiles().orEmpty().filter { it.isDirectory }.map { save ->
                    Save(
                        dir = save,
                        name = meta(child(save, "SaveMeta.xbx"), "Name") ?: save.name,
                        size = sizeOf(save),
                        modified = save.lastModified(),
                    )
                }.sortedByDescending { it.modified },
            )
        }.sortedByDescending { it.size }
    }

    /** Installed title data, one folder per title that holds at least one file. */
    fun titleData(): List<Title> {
        val tdata = child(XboxHdd.folder(root, 1), "TDATA") ?: return emptyList()
        // This runs saves() again, so UDATA is walked a second time. Its names fill in for TDATA
        // folders that lack their own TitleMeta, matched on the uppercased id.
        val names = saves().associate { it.id to it.name }

        // A folder that holds only empty subfolders is dropped, because walkTopDown finds no file
        // in it.
        return tdata.listFiles().orEmpty().filter { it.isDirectory && it.walkTopDown().any { f -> f.isFile } }.map { dir ->
            Title(
                id = dir.name.uppercase(),
                dir = dir,
                name = meta(child(dir, "TitleMeta.xbx"), "TitleName") ?: names[dir.name.uppercase()],
                size = sizeOf(dir),
                saves = emptyList(),
            )
        }.sortedByDescending { it.size }
    }

    class Cache(val part: Int, val drive: String, val size: Long, val files: Int, val formatted: Boolean)

    fun caches(): List<Cache> = listOf(3 to "X", 4 to "Y", 5 to "Z").map { (part, drive) ->
        val dir = XboxHdd.folder(root, part)
        val files = dir.walkTopDown().filter { it.isFile }.toList()

        /**
         * A cache counts as formatted when the rawHead file exists or the folder holds any file.
         * An empty folder with no head file therefore reads as unformatted.
         */
        Cache(part, drive, files.sumOf { it.length() }, files.size, XboxHdd.rawHead(root, part).isFile || files.isNotEmpty())
    }

    fun clearCache(part: Int) {
        // Any partition outside 3 to 5 throws IllegalArgumentException.
        require(part in 3..5)

        val dir = XboxHdd.folder(root, part)

        // The folder is deleted and recreated empty, and then the head file is removed, so
        // caches() reports this partition as unformatted afterwards.
        dir.deleteRecursively()
        dir.mkdirs()
        XboxHdd.rawHead(root, part).delete()
    }

    fun delete(dir: File) {
        // Canonical paths resolve links and `..` before the check. The appended separator also
        // rejects native itself and sibling folders such as `native2`.
        require(dir.canonicalPath.startsWith(native.canonicalPath + File.separator)) { "outside the native core's storage" }

        dir.deleteRecursively()
    }

    class States(val dir: File, val key: String, val slots: Int, val size: Long)

    fun states(): List<States> = states.listFiles().orEmpty().filter { it.isDirectory }.map {
        // Any entry ending in .hxs counts as a slot. Folders with no slots and zero bytes are
        // dropped.
        States(it, it.name, it.listFiles()?.count { f -> f.name.endsWith(".hxs") } ?: 0, sizeOf(it))
    }.filter { it.slots > 0 || it.size > 0 }.sortedByDescending { it.size }

    /** Deletes the `hdd-*` folders left directly in native storage. */
    fun deleteLeftovers() {
        native.listFiles().orEmpty()
            .filter { it.isDirectory && it.name.startsWith("hdd-") }
            .forEach { it.deleteRecursively() }
    }

    class Usage(val saves: Long, val titleData: Long, val system: Long, val caches: Long, val states: Long)

    fun usage(): Usage {
        val saves = child(XboxHdd.folder(root, 1), "UDATA")?.let { sizeOf(it) } ?: 0L
        val titleData = child(XboxHdd.folder(root, 1), "TDATA")?.let { sizeOf(it) } ?: 0L

        return Usage(
            saves = saves,
            titleData = titleData,
            system = sizeOf(XboxHdd.folder(root, 1)) - saves - titleData + sizeOf(XboxHdd.folder(root, 2)),
            caches = (3..5).sumOf { sizeOf(XboxHdd.folder(root, it)) },
            states = sizeOf(states),
        )
    }

    companion object {
        /**
         * A plain file gives its own length, and a directory gives the sum of every file below it.
         */
        fun sizeOf(f: File): Long = if (f.isFile) f.length() else f.walkTopDown().filter { it.isFile }.sumOf { it.length() }

        /** Reads a small meta file; null when it is missing or too large. */
        fun meta(f: File?, key: String): String? {
            // Files over 64 KiB are skipped without being read.
            if (f == null || !f.isFile || f.length() > SMALL_FILE) return null

            return meta(f.readBytes(), key)
        }

        /** Pulls `Key=value` out of a UTF-16 meta file. */
        fun meta(b: ByteArray, key: String): String? {
            // A leading FF FE byte order mark is skipped; without one, the bytes are still read as
            // UTF-16LE. The key matches case-insensitively and the value is the text after the
            // first '='. For example, "TitleName=Foo\r" gives "Foo", while a blank value gives
            // null.
            val text = if (b.size >= 2 && b[0] == 0xFF.toByte() && b[1] == 0xFE.toByte()) {
                String(b, 2, b.size - 2, Charsets.UTF_16LE)
            } else {
                String(b, Charsets.UTF_16LE)
            }

            return text.lineSequence()
                .map { it.trim { c -> c == '\uFEFF' || c == ' ' || c == '\r' || c == '\u0000' } }
                .firstOrNull { it.startsWith("$key=", ignoreCase = true) }
                ?.substringAfter('=')?.trim()?.takeIf { it.isNotEmpty() }
        }

        fun icon(f: File?): Bitmap? {
            // Icons may reach 16 times the meta limit, which is 1 MiB. Any exception thrown while
            // decoding yields null.
            if (f == null || !f.isFile || f.length() > SMALL_FILE * 16) return null

            return runCatching {
                XprImage.decode(ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN))
            }.getOrNull()
        }

        private const val SMALL_FILE = 64L * 1024
    }
}
