package com.renrivio.haku_x.data.hdd

import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref

/**
 * Zip archives of save sets on the E: data root. Picked titles are written
 * as UDATA/<title>/…; an archive is planned or extracted back onto E: with
 * each touched save replaced whole, extraction traversal-contained, and
 * entries that cannot be placed reported as skipped.
 */
object SaveArchive {

    /** A title folder name: eight hex digits. */
    private val TITLE = Regex("[0-9A-Fa-f]{8}")

    /** A title directory and, when [saves] is not null, the only save
     * directories of it to include. */
    class Pick(val title: File, val saves: List<File>?)

    private fun writeTree(
        zip: ZipOutputStream, files: Ref.IntRef, path: String, dir: File,
    ) {
        addEntry(zip, files, path, dir)
        // Sorted so the archive order is stable across runs; an unreadable directory lists as
        // empty.
        for (f in (dir.listFiles() ?: emptyArray()).sortedBy { it.name }) {
            val entry = "$path/${f.name}"
            if (f.isDirectory) {
                writeTree(zip, files, entry, f)
            } else {
                addEntry(zip, files, entry, f)
            }
        }
    }

    /**
     * Write [picks] as one zip: a kind=saves marker, then each pick's tree
     * under UDATA/<title>/. Returns the number of files written. Entry times
     * carry the source mtimes.
     */
    fun write(out: OutputStream, picks: List<Pick>): Int {
        val files = Ref.IntRef()
        ZipOutputStream(out.buffered()).use { zip ->
            Backup.putMarker(
                zip, Backup.Info("saves", System.currentTimeMillis(), false, false),
            )
            for (pick in picks) {
                // The title directory itself, so an empty save set still records
                // which titles were picked.
                val root = "UDATA/${pick.title.name}"
                // Recorded even when the title holds nothing, so the pick survives the round trip.
                addEntry(zip, files, root, pick.title)
                for (f in (pick.title.listFiles() ?: emptyArray())
                    .sortedBy { it.name }) {
                    // Raw files at title level are always written.
                    if (f.isFile) {
                        addEntry(zip, files, "$root/${f.name}", f)
                        continue
                    }
                    // Save directories are limited to the picked ones, if any.
                    if (pick.saves != null && f !in pick.saves) {
                        continue
                    }
                    writeTree(zip, files, "$root/${f.name}", f)
                }
            }
        }
        // Counts files only, never directory entries.
        return files.element
    }

    private fun addEntry(
        zip: ZipOutputStream, files: Ref.IntRef, path: String, f: File,
    ) {
        // A directory is an entry named with a trailing slash and no data.
        val entry = ZipEntry(if (f.isDirectory) "$path/" else path)
        // lastModified is 0 when unreadable, which becomes the entry time.
        entry.time = f.lastModified()
        zip.putNextEntry(entry)
        if (f.isFile) {
            // Only regular files carry data and add to the count; directories are empty entries.
            f.inputStream().use { it.copyTo(zip) }
            files.element++
        }
        zip.closeEntry()
    }

    /** Where an entry belongs under a data root: area, title, then the
     * remainder below the title; [dir] means the entry is the directory at [rest]. */
    class Place(
        val area: String, val title: String, val rest: List<String>, val dir: Boolean,
    ) {
        /** The title-level directory a UDATA entry sits in; null outside
         * UDATA or when the entry is not inside a save directory. */
        val save: String?
            get() = if (area == "UDATA" && rest.size >= (if (dir) 1 else 2)) rest[0] else null
    }

    /**
     * Place one zip entry. The first title folder is the anchor, under any
     * prefix; the area is TDATA only when the folder above it is TDATA.
     * Null when no safe placement exists - containment is re-checked on the
     * real paths at write time.
     */
    fun place(entry: ZipEntry): Place? {
        // Backslashes are folded so archives written with Windows separators split the same way;
        // empty segments from leading or doubled slashes vanish.
        val segs = entry.name.replace('\\', '/').split('/').filter { it.isNotEmpty() }
        // The first title dir is the anchor: everything after names a place in
        // a save set; anything above is ignored.
        val titleAt = segs.indexOfFirst { TITLE.matches(it) }
        // Entries with no eight-hex-digit segment anywhere have no place.
        if (titleAt < 0) return null
        val rest = segs.drop(titleAt + 1)
        // Dot segments are refused so no placement can climb out of its title; the 42-character
        // cap applies to every segment below the title.
        if (rest.any { it == "." || it == ".." || it.length > 42 }) return null
        // A file needs at least one segment after the title to name it; a bare title directory is
        // still allowed.
        if (rest.isEmpty() && !entry.isDirectory) return null

        // TDATA is kept only when the segment just above the title is literally
        // TDATA. Anything else folds to UDATA.
        val owner = if (titleAt > 0 && segs[titleAt - 1].equals("TDATA", true)) "TDATA"
        else "UDATA"
        // Titles are lowercased so the same title in any case lands in one place and one plan
        // entry.
        return Place(owner, segs[titleAt].lowercase(), rest, entry.isDirectory)
    }

    class Result(val written: List<File>, val skipped: List<String>) {
        val files: Int get() = written.size
    }

    // What an apply would do: the archive's marker kind, per title its save
    // names, the titles present, title names read from TitleMeta.xbx, how many
    // saves already exist on the card, the file count, and the un-applyable
    // entries for a skip report.
    class Plan(
        val kind: String?,
        val saves: Map<String, Set<String>>,
        val titles: Set<String>,
        val names: Map<String, String>,
        val replaced: Int,
        val files: Int,
        val skipped: List<String>,
    ) {
        val saveCount: Int get() = saves.values.sumOf { it.size }
    }

    /**
     * Read [input] as if extracted under [dest] (the E: root) and return what
     * would be written there, without touching the card: saves counted as
     * replaced are save dirs that exist on the card right now, and the title
     * names come from each title's TitleMeta.xbx (display only).
     */
    fun plan(input: InputStream, dest: File): Plan {
        val saves = LinkedHashMap<String, MutableSet<String>>()
        val titles = LinkedHashSet<String>()
        val names = HashMap<String, String>()
        var kind: String? = null
        var files = 0
        val skipped = ArrayList<String>()
        ZipInputStream(input.buffered()).use { zip ->
            var first = true
            while (true) {
                val n = zip.nextEntry ?: break
                // Only the first entry is checked for the marker, matching extract, so plan and
                // extract count the same entries.
                if (first && n.name == "hakuX.properties") {
                    kind = Backup.parse(zip).kind
                    first = false
                    continue
                }
                first = false
                // A raw backup: only its hdd/Partition1/ contents are E: (see extract).
                if (kind == "backup" && !n.name.startsWith("hdd/Partition1/", true)) continue
                val p = place(n)
                if (p == null) {
                    // Unplaceable directories are dropped silently; only files reach the skip
                    // report.
                    if (!n.isDirectory) skipped.add(n.name)
                    continue
                }
                if (!n.isDirectory) files++
                titles.add(p.title)
                p.save?.let { save ->
                    saves.getOrPut(p.title) { LinkedHashSet() }.add(save.lowercase())
                }
                if (p.area == "UDATA" && p.rest.size == 1
                    && p.rest[0].equals("TitleMeta.xbx", true)) {
                    // Read from the live entry stream before the next entry; a missing or
                    // unreadable name only leaves the title unnamed.
                    HddStore.meta(zip.readBytes(), "TitleName")?.let { names[p.title] = it }
                }
            }
        }
        val udata = child(dest, "UDATA")
        // Counted against the card as it is now, matching names case-insensitively as extract
        // will.
        val replaced = saves.entries.sumOf { (title, names) ->
            val td = child(udata, title)
            names.count { child(td, it).isDirectory }
        }
        return Plan(kind, saves, titles, names, replaced, files, skipped)
    }

    /** [name] within [dir] matched case-insensitively: an existing entry under
     * any case wins. */
    fun child(dir: File, name: String): File {
        // An unreadable or missing dir lists as empty, falling back to the exact name.
        for (f in dir.listFiles() ?: emptyArray()) {
            if (f.name.equals(name, ignoreCase = true)) return f
        }
        return File(dir, name)
    }

    /**
     * Extract [input] onto [dest] (the E: root): each save touched is
     * replaced whole, entries that cannot be placed are returned as skipped,
     * and an entry resolving outside [dest] fails the extraction.
     */
    fun extract(input: InputStream, dest: File): Result {
        val root = dest.canonicalPath + File.separator
        val cleared = HashMap<String, File>() // "title/save" -> materialized
        val dirTimes = HashMap<File, Long>()  // written dirs, stamped last
        val skipped = ArrayList<String>()
        val written = ArrayList<File>()
        var kind: String? = null
        ZipInputStream(input.buffered()).use { zip ->
            var first = true
            while (true) {
                val n = zip.nextEntry ?: break
                // A raw backup is prefixed hdd/Partition1/…: take only that
                // subtree as E:. The marker is read from the first entry only,
                // so archives without one pass through.
                if (first && n.name == "hakuX.properties") {
                    kind = Backup.parse(zip).kind
                    first = false
                    continue
                }
                first = false
                val backup = kind == "backup"
                if (backup && !n.name.startsWith("hdd/Partition1/", ignoreCase = true)) continue
                val p = place(n)
                if (p == null) {
                    if (!n.isDirectory) skipped.add(n.name)
                    continue
                }
                // First time a save is touched: replace it whole (overwriting
                // in place would leave files only the existing save had).
                var dir = child(child(dest, p.area), p.title)
                p.save?.let { save ->
                    val key = "${p.title}/${save.lowercase()}"
                    if (key !in cleared) {
                        // The save found under any case is deleted, but the key records File(dir,
                        // save) with the archive's spelling; mkdirs below recreates it under that
                        // spelling, so dirTimes and cleared refer to the same File only when the
                        // cases agree.
                        child(dir, save).deleteRecursively()
                        cleared[key] = File(dir, save)
                    }
                    // materialized by the mkdirs below
                }
                for (seg in if (p.dir) p.rest else p.rest.dropLast(1)) dir = child(dir, seg)
                // The check runs after case-insensitive lookup resolves real names, so a symlink
                // or existing odd entry that escapes dest throws instead of writing; root ends in
                // a separator so a sibling like E:foo never passes as a prefix match of E:.
                if (!(dir.canonicalPath + File.separator).startsWith(root)) {
                    throw IllegalArgumentException("${n.name}: outside E:")
                }
                dir.mkdirs()
                if (p.dir) {
                    // Directory mtimes are stamped after all children land.
                    if (n.time != -1L) dirTimes[dir] = n.time
                } else {
                    val out = child(dir, p.rest.last())
                    out.outputStream().use { zip.copyTo(it) }
                    // An entry time of -1 means the archive stored none; the file keeps its write
                    // time.
                    if (n.time != -1L) out.setLastModified(n.time)
                    written.add(out)
                }
                // `out` miss is unreachable: every non-dir entry has rest >=1.
            }
        }
        // Save roots take their archived time, else the newest file time
        // written beneath them.
        for (dir in cleared.values) {
            // An archived save-directory time wins; otherwise the newest file under it, e.g. files
            // at 100 and 250 stamp the save at 250. An empty save with no archived time stays
            // untouched.
            val t = dirTimes[dir]
                ?: dir.walkTopDown().filter(File::isFile).maxOfOrNull(File::lastModified)
                ?: continue
            dir.setLastModified(t)
        }
        // Every other archived directory gets its archived time.
        dirTimes.forEach { (dir, t) -> if (dir !in cleared.values) dir.setLastModified(t) }
        return Result(written, skipped)
    }
}
