package com.renrivio.haku_x.data.hdd

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * A full-HDD backup as one zip.
 *
 * The zip is the exact file tree under the native root (hdd/ plus, optionally, states/) with a
 * hakuX.properties first entry. The cache partitions (partition3/4/5, raw-partition3/4/5.bin) are
 * only stored when asked for.
 */
object Backup {

    class Info(val kind: String, val created: Long, val states: Boolean, val caches: Boolean)

    /**
     * Matches whole names only, ignoring case; "partition3" and "RAW-PARTITION5.BIN" match,
     * "partition2" and "partition30" do not.
     */
    private val CACHE = Regex("(?i)partition[345]|raw-partition[345]\\.bin")

    /** whether [name] is one of the cache partitions that can be left out of a backup. */
    fun isCache(name: String) = CACHE.matches(name)

    /** adds [f] under [name] and, for a directory, everything below it sorted by name. */
    private fun entriesWalk(out: ArrayList<Pair<String, File>>, name: String, f: File) {
        out += name to f
        /**
         * A null from listFiles (unreadable or vanished directory) is treated as empty. Sorting by
         * name keeps the entry order stable between runs.
         */
        if (f.isDirectory) for (c in (f.listFiles() ?: emptyArray()).sortedBy { it.name }) entriesWalk(out, "$name/${c.name}", c)
    }

    /** every file the backup includes: the hdd tree (minus cache partitions when off) then states. */
    fun entries(native: File, states: Boolean, caches: Boolean): List<Pair<String, File>> {
        val out = ArrayList<Pair<String, File>>()
        out += "hdd" to File(native, "hdd")
        // The hdd children are walked here instead of through entriesWalk so cache partitions can
        // be filtered at the top level only.
        for (c in (File(native, "hdd").listFiles() ?: emptyArray()).sortedBy { it.name }) {
            if (!caches && isCache(c.name)) continue
            entriesWalk(out, "hdd/${c.name}", c)
        }
        if (states) {
            val s = File(native, "states")
            if (s.isDirectory) entriesWalk(out, "states", s)
        }
        return out
    }

    fun putMarker(zip: ZipOutputStream, info: Info) {
        val p = Properties()
        p["format"] = "1"
        p["kind"] = info.kind
        p["created"] = info.created.toString()
        p["states"] = info.states.toString()
        p["caches"] = info.caches.toString()
        zip.putNextEntry(ZipEntry("hakuX.properties").apply { time = info.created })
        p.store(zip, "hakuX")
        zip.closeEntry()
    }

    /** reads the marker properties from the current entry of [z] without closing it. */
    fun parse(z: InputStream): Info {
        // Properties.load reads up to the end of the current entry only, so the zip stays open for
        // the next one.
        val p = Properties().apply { load(z) }
        return Info(
            p.getProperty("kind", ""),
            p.getProperty("created", "0").toLongOrNull() ?: 0L,
            p.getProperty("states") == "true",
            p.getProperty("caches") == "true"
        )
    }

    fun info(input: InputStream): Info? = ZipInputStream(input.buffered()).use { z ->
        val e = z.nextEntry ?: return null
        if (e.name == "hakuX.properties") parse(z) else null
    }

    fun write(out: OutputStream, native: File, states: Boolean, caches: Boolean, progress: XboxHdd.Progress): XboxHdd.Result {
        val entries = entries(native, states, caches)
        // Only regular files count towards the total; directories add entries but no bytes.
        val total = entries.sumOf { if (it.second.isFile) it.second.length() else 0L }
        var done = 0L
        var files = 0
        val buf = ByteArray(1 shl 16)
        ZipOutputStream(out.buffered(1 shl 16)).use { zip ->
            zip.setLevel(1) // fastest deflate level
            // The marker is written first because info and restore only look at the first entry.
            putMarker(zip, Info("backup", System.currentTimeMillis(), states, caches))
            for ((name, f) in entries) {
                // Directory entries get a trailing slash, which is what ZipEntry.isDirectory
                // checks on the way back in.
                zip.putNextEntry(ZipEntry(if (f.isDirectory) "$name/" else name).apply { time = f.lastModified() })
                if (f.isFile) {
                    FileInputStream(f).use { ins -> while (true) { val n = ins.read(buf); if (n < 0) break; zip.write(buf, 0, n); done += n; progress.update(done, total, name) } }
                    files++
                }
                zip.closeEntry()
            }
        }
        return XboxHdd.Result(files, done, emptyList())
    }

    fun restore(input: InputStream, size: Long, native: File, progress: XboxHdd.Progress): XboxHdd.Result {
        // The restore is unpacked into a scratch directory under native and always deleted in
        // finally, whether or not the swap happened.
        val tmp = File(native, ".restore").apply { deleteRecursively(); mkdirs() }
        val safe = tmp.canonicalPath + File.separator
        try {
            var marker: Info? = null
            val dirTimes = ArrayList<Pair<File, Long>>()
            val skipped = ArrayList<String>()
            val buf = ByteArray(1 shl 16)
            var done = 0L
            var files = 0
            val counting = Counting(input)
            ZipInputStream(counting.buffered(1 shl 16)).use { zip ->
                while (true) {
                    val e = zip.nextEntry ?: break
                    // The first entry must be the marker with kind "backup"; anything else aborts
                    // before a single file is written to tmp.
                    if (marker == null) {
                        if (e.name != "hakuX.properties") throw IOException("not a hakuX backup")
                        val m = parse(zip)
                        if (m.kind != "backup") throw IOException("not a hakuX backup")
                        marker = m
                        continue
                    }
                    // Backslashes are normalised and trailing slashes dropped so "hdd\x" and
                    // "hdd/x/" map to the same path checks as "hdd/x".
                    val name = e.name.replace('\\', '/').trimEnd('/')
                    val f = File(tmp, name)
                    // only our trees, and nothing that resolves outside of tmp (zip slip)
                    if (!(name == "hdd" || name.startsWith("hdd/") || name == "states" || name.startsWith("states/"))
                        || !(f.canonicalPath + File.separator).startsWith(safe)) { skipped += e.name; continue }
                    if (e.isDirectory) { f.mkdirs(); if (e.time != -1L) dirTimes += f to e.time }
                    else {
                        f.parentFile!!.mkdirs()
                        f.outputStream().use { out ->
                            while (true) { val n = zip.read(buf); if (n < 0) break; out.write(buf, 0, n); done += n; progress.update(counting.count, size, name) }
                        }
                        if (e.time != -1L) f.setLastModified(e.time)
                        files++
                    }
                }
            }
            // An empty zip never sets the marker, so it is rejected here instead of swapping in an
            // empty tree.
            val backupInfo = marker ?: throw IOException("not a hakuX backup")
            // children sort after their parent, so stamping them in reverse keeps the parent's mtime
            for ((f, t) in dirTimes.asReversed()) f.setLastModified(t)
            // all in tmp; only now swap it in
            val hdd = File(native, "hdd")
            // tmp/hdd is created even when the zip had no hdd entries, so the swap always has a
            // target. Without caches in the backup, the old cache partitions are moved into the
            // new tree before the old one is deleted.
            swap(hdd, File(tmp, "hdd").apply { mkdirs() }) { old, cur ->
                if (!backupInfo.caches) for (c in old.listFiles() ?: emptyArray()) if (isCache(c.name)) c.renameTo(File(cur, c.name))
            }
            if (backupInfo.states) swap(File(native, "states"), File(tmp, "states").apply { mkdirs() })
            return XboxHdd.Result(files, done, skipped)
        } finally { tmp.deleteRecursively() }
    }

    /**
     * Replace [cur] with [new], keeping the old tree aside until the new one is in place.
     * [keep] can carry things over from the old tree (the caches, when the backup lacks them)
     * while it is still on disk. The old tree always ends up gone.
     */
    fun swap(cur: File, new: File, keep: (old: File, cur: File) -> Unit = { _, _ -> }) {
        val old = File(cur.parentFile, ".restore-old-${cur.name}").apply { deleteRecursively() }
        // When cur did not exist there is nothing to move aside, and keep is not called later
        // because old never appears.
        if (cur.exists() && !cur.renameTo(old)) throw IOException("can't move ${cur.name} aside")
        // On failure the old tree is moved back, so cur is left as it was before the swap.
        if (!new.renameTo(cur)) { old.renameTo(cur); throw IOException("can't put the restored ${cur.name} in place") }
        if (old.exists()) keep(old, cur)
        old.deleteRecursively()
    }

    class Counting(i: InputStream) : FilterInputStream(i) {
        var count = 0L
            private set
        override fun read(): Int = super.read().also { if (it >= 0) count++ }
        /**
         * Counts raw bytes pulled from the zip (compressed size), so restore progress is measured
         * against the input's total size rather than the unpacked bytes written.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) count += it }
        override fun skip(n: Long): Long = super.skip(n).also { count += it }
    }
}
