package com.renrivio.haku_x.data.hdd

import java.io.File
import java.io.IOException

/**
 * Reads an Xbox hard disk image with its fixed partition layout and mirrors the FATX volumes
 * into folders.
 */
object XboxHdd {
    /** A partition of the disk: index, byte offset, byte size and drive letter */
    class Part(val index: Int, val offset: Long, val size: Long, val drive: String)

    // Offsets and sizes are in bytes; partition 0 is the disk head, E: is the data partition.
    @JvmField
    val PARTS: List<Part> =
        listOf(
            Part(0, 0x00000000, 0x00080000, ""),
            Part(3, 0x00080000, 0x2EE00000, "X"),
            Part(4, 0x2EE80000, 0x2EE00000, "Y"),
            Part(5, 0x5DC80000, 0x2EE00000, "Z"),
            Part(2, 0x8CA80000, 0x1F400000, "C"),
            Part(1, 0xABE80000, 0x1312D6000, "E"),
        )

    fun folder(root: File, part: Int): File = File(root, "Partition$part")

    /** The raw first 512 KiB of a partition, kept beside its extracted tree */
    fun rawHead(root: File, part: Int): File = File(root, "raw-partition$part.bin")

    /**
     * The save-game summary from E:\UDATA without a full import: (titles with saves, saves),
     * or null when E: cannot be read.
     */
    fun saves(image: DiskImage): Pair<Int, Int>? {
        /**
         * E: has index 1; a Reader that fails to open means the partition is unreadable, so null
         * is returned instead of throwing.
         */
        val e = PARTS.first { it.index == 1 }
        val r = runCatching { Fatx.Reader({ o, b -> image.read(e.offset + o, b) }, e.size) }.getOrNull()
            ?: return null
        val udata = r.list().firstOrNull { it.isDirectory && it.name.equals("UDATA", true) }
            ?: return 0 to 0
        val counts = r.list(udata.firstCluster)
            .filter { it.isDirectory }
            .map { g -> r.list(g.firstCluster).count { it.isDirectory } }
        /**
         * A title counts only if its folder holds at least one save directory; first is the title
         * count, second the save total.
         */
        return counts.count { it > 0 } to counts.sum()
    }

    /** Mirrors every FATX partition's file tree into <root>/Partition<index>, plus the raw heads */
    fun import(image: DiskImage, root: File, progress: Progress): Result {
        // Byte size of the whole partition layout; anything smaller cannot be an Xbox disk.
        val geometry = 0x1DD156000L
        if (image.size < geometry) {
            throw IOException("not an Xbox hard disk image: ${image.size shr 20} MiB, an Xbox disk has 7633 MiB")
        }
        val readers = HashMap<Int, Fatx.Reader>()
        for (p in PARTS) {
            if (p.index == 0) continue
            // A partition that fails to open as FATX is left out of readers and skipped rather
            // than aborting the import; only E: is required.
            val r = runCatching { Fatx.Reader({ o, b -> image.read(p.offset + o, b) }, p.size) }.getOrNull()
            if (r != null) readers[p.index] = r
        }
        if (readers[1] == null) throw IOException("no FATX data partition (E:) in this image: not an Xbox hard disk, or a locked one")

        // The total is measured before any writing so progress has a fixed denominator; it counts
        // file bytes only, not the raw heads.
        val total = run {
            var t = 0L
            for (r in readers.values) t += sizeOf(r)
            t
        }
        // Old trees and raw heads are cleared even for partitions that failed to open, so no stale
        // copy remains beside the new import.
        for (p in PARTS) {
            if (p.index != 0) {
                val f = folder(root, p.index)
                f.deleteRecursively()
                f.mkdirs()
                rawHead(root, p.index).delete()
            }
        }

        // Partition 0 is the disk head; it is kept raw
        val head = ByteArray(0x80000)
        // The same 512 KiB buffer is reused for partition 0 and for the X:, Y: and Z: heads.
        image.read(0, head)
        rawHead(root, 0).writeBytes(head)

        var done = 0L
        var files = 0
        val skipped = ArrayList<String>()
        for (p in PARTS) {
            val r = readers[p.index] ?: continue
            // X:/Y:/Z: also keep their raw first 512 KiB
            if (p.index >= 3) {
                image.read(p.offset, head)
                rawHead(root, p.index).writeBytes(head)
            }
            // done and files are threaded through each partition so the counts run across the
            // whole disk.
            copy(r, skipped, p, progress, done, total, files, null, folder(root, p.index), "")
                .also { (d, f) -> done = d; files = f }
        }
        progress.update(total, total, "")
        return Result(files, total, skipped)
    }

    private fun sizeOf(r: Fatx.Reader, first: Long? = null): Long {
        var s = 0L
        for (e in r.list(first)) s += if (e.isDirectory) sizeOf(r, e.firstCluster) else e.size
        return s
    }

    // Mirrors the directory at first into dir; returns the updated (bytes done, files copied).
    private fun copy(
        r: Fatx.Reader,
        skipped: ArrayList<String>,
        p: Part,
        progress: Progress,
        done: Long,
        total: Long,
        files: Int,
        first: Long?,
        dir: File,
        path: String,
    ): Pair<Long, Int> {
        var d = done
        var f = files
        for (e in r.list(first)) {
            // Names that cannot be written as a file here are listed as skipped.
            if (e.name.isEmpty() || e.name == "." || e.name == ".." ||
                '/' in e.name || e.name.indexOf('\u0000') >= 0
            ) {
                skipped += "${p.drive}:$path\\${e.name}"
                continue
            }
            val dst = File(dir, e.name)
            if (e.isDirectory) {
                dst.mkdirs()
                val (d2, f2) = copy(
                    r,
                    skipped,
                    p,
                    progress,
                    d,
                    total,
                    f,
                    e.firstCluster,
                    dst,
                    "$path\\${e.name}",
                )
                d = d2
                f = f2
            } else {
                progress.update(d, total, "${p.drive}:$path\\${e.name}")
                dst.outputStream().buffered(65536).use { out ->
                    r.readFile(e) { b, n ->
                        out.write(b, 0, n)
                        // Progress counts bytes as they are streamed, but update is only called at
                        // the start of each file.
                        d += n
                    }
                }
                ++f
            }
            // The timestamp is set after writing, since writing the file would overwrite it; zero
            // means none is recorded.
            if (e.written > 0) dst.setLastModified(e.written)
        }
        return d to f
    }

    fun interface Progress {
        fun update(done: Long, total: Long, current: String)
    }

    class Result(val files: Int, val bytes: Long, val skipped: List<String>)
}
