/*
 * Converts an Xbox disc image into a fresh XISO: `convert` reads the volume descriptor in the game
 * partition found by `XboxDisc.partitionOf`, and `readDir` turns the on-disc directory tables into
 * an `Entry` tree. Then `tables` and `layout` give every directory table and file an output
 * sector, `writeHeader` writes the header, and `emit` writes the tables and copies the file data.
 * The layout fields on `Entry` (`outSector`, `offset`, `tableSize`, `order`, `left`, `right`) are
 * filled by `tables` and `layout` and only read afterwards by `totalBytes` and `emit`, so that
 * order of calls is required. `Writer` only moves forward, so `emit` must visit entries in the
 * same depth-first order that `layout` placed them, or `seekTo` throws.
 */
package com.renrivio.haku_x.data

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

/**
 * Rebuilds an Xbox disc image as a plain XISO: the game partition's file tree
 * is laid out afresh and written to a `.xiso.iso` file beside the original,
 * which is then moved into an `Original ISOs` folder.
 */
object XisoConverter {
    /** Outcome of [convert]. */
    sealed interface Result {
        /**
         * `originalMoved` is false when the `Original ISOs` folder can't be made or the move
         * fails; the new XISO is kept either way.
         */
        data class Done(val xiso: DocumentFile, val originalMoved: Boolean) : Result
        data object Cancelled : Result
        data class Failed(val message: String) : Result
    }

    /** `game.iso` -> `game.xiso.iso` beside it. */
    fun outputName(fileName: String): String = fileName.substringBeforeLast('.') + ".xiso.iso"

    /**
     * Fails before writing anything if the game's folder can't be found or the output name is
     * taken. On cancellation or any exception, the partly written output is deleted.
     */
    fun convert(
        context: Context,
        folder: Uri,
        game: Game,
        progress: (done: Long, total: Long) -> Unit,
        cancelled: () -> Boolean,
    ): Result {
        val resolver = context.contentResolver
        val parent = parentOf(context, folder, game.relativePath)
            ?: return Result.Failed("Can't open the game's folder")
        val name = outputName(game.relativePath.substringAfterLast('/'))
        if (parent.findFile(name) != null) return Result.Failed("$name already exists")
        var out: DocumentFile? = null
        try {
            resolver.openFileDescriptor(game.uri, "r")
                ?.use { source ->
                FileInputStream(source.fileDescriptor).use { fis ->
                    val src = fis.channel
                    val partition = XboxDisc.partitionOf(src) ?: throw IOException("Not an Xbox disc image")
                    // The volume descriptor after the magic: root sector, root size, file time.
                    val descriptor = readAt(src, partition + 65536L + 20, 16)
                    // Reads both fields as unsigned 32-bit values, so values with the high bit set
                    // don't turn negative.
                    val rootSec = descriptor.getInt(0).toUInt().toLong()
                    val rootSize = descriptor.getInt(4).toUInt().toLong()
                    // Synthetic root carrying the directory bit 0x10 so `isDir` is true; its name,
                    // sector and size are never written out.
                    val root = Entry(ByteArray(0), 0x10, 0, 0, null)
                    root.children = readDir(src, partition, rootSec, rootSize, 0)
                    val fileTime = ByteArray(8)
                    descriptor.position(8)
                    descriptor.get(fileTime)
                    // Must run before `totalBytes`, which sums over `order`, and that list is only
                    // filled by `tables` inside `layout`.
                    layout(root)
                    val total = totalBytes(root)
                    out = parent.createFile("application/octet-stream", name)
                        ?: throw IOException("Can't create $name")
                    (resolver.openFileDescriptor(out.uri, "w") ?: throw IOException("Can't write $name")).use { fdOut ->
                        FileOutputStream(fdOut.fileDescriptor).use { fos ->
                            val writer = Writer(fos.channel)
                            writeHeader(writer, root, fileTime)
                            var done = 0L
                            emit(writer, src, partition, root) { n ->
                                done += n
                                progress(done, total)
                                // Cancellation is checked only after each copied chunk of up to 4
                                // MiB, so it is not seen while tables or padding are written.
                                if (cancelled()) throw CancelledException()
                            }
                            // Pad the tail to a whole 64 KiB.
                            writer.zeros((64 * 1024 - writer.position % (64 * 1024)) % (64 * 1024))
                            writer.flush()
                        }
                    }
                }
            } ?: throw IOException("Can't read ${game.relativePath}")
            // Moving the original is best effort: any exception only makes `moved` false and the
            // result is still `Done`.
            val moved = try {
                val original = parent.findFile("Original ISOs")?.takeIf { it.isDirectory }
                    ?: parent.createDirectory("Original ISOs")
                original != null && DocumentsContract.moveDocument(
                    resolver, game.uri, parent.uri, original.uri,
                ) != null
            } catch (_: Exception) {
                false
            }
            // `out` is set by this point, because the block above either assigned it or threw.
            return Result.Done(out!!, moved)
        } catch (e: CancelledException) {
            out?.delete()
            return Result.Cancelled
        } catch (e: Exception) {
            out?.delete()
            return Result.Failed(e.message ?: e.toString())
        }
    }

    /** The folder holding the game: walk the relative path's directories. */
    fun parentOf(context: Context, folder: Uri, relativePath: String): DocumentFile? {
        // For `a/b/game.iso` this walks `a`, then `b`; a bare file name returns the tree root
        // itself.
        var dir = DocumentFile.fromTreeUri(context, folder) ?: return null
        for (segment in relativePath.split('/').dropLast(1)) {
            dir = dir.findFile(segment)?.takeIf { it.isDirectory } ?: return null
        }
        return dir
    }

    /**
     * Positional reads leave the channel's own position untouched. The loop keeps reading until
     * exactly `n` bytes arrive, and the buffer comes back little-endian and flipped for reading
     * from index 0.
     */
    fun readAt(ch: FileChannel, pos: Long, n: Int): ByteBuffer {
        val buf = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN)
        var p = pos
        while (buf.hasRemaining()) {
            val read = ch.read(buf, p)
            if (read <= 0) throw IOException("The image ends early")
            p += read
        }
        buf.flip()
        return buf
    }

    // --- source tree ---

    class Entry(
        val name: ByteArray,
        val attributes: Int,
        val sector: Long,
        val size: Long,
        // Directories only.
        var children: List<Entry>?,
    ) {
        val isDir: Boolean get() = attributes and 0x10 != 0

        // Output (XISO) layout, filled in by [layout].
        var outSector = 0L
        /**
         * Always a multiple of 4, because record sizes are rounded to 4 bytes; the table stores it
         * divided by 4.
         */
        var offset = 0 // byte position inside the parent's record table
        var tableSize = 0 // directories: byte length of the record table
        var order: List<Entry> = emptyList()
        var left: Entry? = null
        var right: Entry? = null
    }

    /** Walk an on-disc directory table, reading subdirectories recursively. */
    fun readDir(ch: FileChannel, partition: Long, sector: Long, size: Long, depth: Int): List<Entry> {
        if (size == 0L) return emptyList()
        // 64 shl 20 is 64 MiB; together with the depth cap this bounds recursion and allocation
        // for hostile or broken images.
        if (depth > 64 || size > (64 shl 20)) throw IOException("Directory tree too deep or too large")
        val buf = readAt(ch, partition + sector * 2048L, size.toInt())
        val result = mutableListOf<Entry>()
        // A corrupt table must not wedge the walk: track the offsets queued,
        // since a BST never needs to visit one twice.
        val seen = HashSet<Int>()
        val stack = ArrayDeque<Int>()
        stack.add(0)
        while (stack.isNotEmpty()) {
            val off = stack.removeLast()
            // `seen.add` returns false for an offset already visited, so link cycles end the walk
            // instead of looping.
            if (off < 0 || off + 14 > buf.capacity() || !seen.add(off)) continue
            val left = buf.getShort(off).toInt() and 0xFFFF
            // A left link of 0xFFFF marks filler rather than a record; unused table bytes are
            // 0xFF, as `emit` writes them.
            if (left == 0xFFFF) continue
            val right = buf.getShort(off + 2).toInt() and 0xFFFF
            val nameLen = buf.get(off + 13).toInt() and 0xFF
            if (off + 14 + nameLen > buf.capacity()) continue
            val entry = Entry(
                name = ByteArray(nameLen).also { for (i in it.indices) it[i] = buf.get(off + 14 + i) },
                attributes = buf.get(off + 12).toInt() and 0xFF,
                sector = buf.getInt(off + 4).toUInt().toLong(),
                size = buf.getInt(off + 8).toUInt().toLong(),
                children = null,
            )
            if (entry.isDir) entry.children = readDir(ch, partition, entry.sector, entry.size, depth + 1)
            result.add(entry)
            // Right is pushed before left so the left subtree is popped first; the resulting order
            // doesn't matter because `tables` re-sorts.
            if (right != 0) stack.add(right * 4)
            if (left != 0) stack.add(left * 4)
        }
        return result
    }

    // --- layout ---

    fun nSectors(bytes: Long): Long = (bytes + 2047) / 2048

    /** Each directory's table first, then its files, then its subdirectories. */
    fun layout(root: Entry) {
        // Placement starts at sector 33 × 8 = 264; `seekTo` zero-fills the gap after the 33 header
        // sectors from `writeHeader`.
        tables(root)
        var pos = 33L * 8
        // Example: a 2048-byte root table takes sector 264, and a 5000-byte file then takes 3
        // sectors starting at 265. Subdirectories follow recursively, in the same order `emit`
        // walks.
        fun place(dir: Entry) {
            dir.outSector = pos
            pos += nSectors(dir.tableSize.toLong())
            for (e in dir.order) if (!e.isDir) {
                e.outSector = pos
                pos += nSectors(e.size)
            }
            for (e in dir.order) if (e.isDir) place(e)
        }
        place(root)
    }

    /**
     * Compares bytes as signed ints and upper-cases only ASCII a–z, so "abc" sorts before "ABD".
     * Bytes ≥ 0x80 become negative and sort first, and a name that is a prefix of another sorts
     * first.
     */
    val NAME_ORDER = Comparator<Entry> { a, b ->
        val n = minOf(a.name.size, b.name.size)
        for (i in 0 until n) {
            var ca = a.name[i].toInt()
            var cb = b.name[i].toInt()
            if (ca in 'a'.code..'z'.code) ca -= 32
            if (cb in 'a'.code..'z'.code) cb -= 32
            if (ca != cb) return@Comparator ca.compareTo(cb)
        }
        a.name.size.compareTo(b.name.size)
    }

    /**
     * Lay out one directory table: sort the children by [NAME_ORDER], build a
     * balanced binary tree over that sorted order, and give each record its
     * byte offset in the table.
     */
    fun tables(dir: Entry) {
        val children = dir.children.orEmpty().sortedWith(NAME_ORDER)
        // Balanced BST over `children` (already name-sorted): root = middle
        // element, left subtree = recurse on [lo..mid-1], right subtree =
        // recurse on [mid+1..hi]. `order` records the pre-order, which is
        // also the order records are placed in the table.
        val order = ArrayList<Entry>(children.size)
        fun build(lo: Int, hi: Int): Entry? {
            if (lo > hi) return null
            // Example: with 5 sorted children, index 2 is the root, 0 (with right child 1) is its
            // left, and 3 (with right child 4) is its right; `order` becomes [2, 0, 1, 3, 4].
            val mid = (lo + hi) / 2
            val node = children[mid]
            order.add(node)
            node.left = build(lo, mid - 1)
            node.right = build(mid + 1, hi)
            return node
        }
        build(0, children.size - 1)
        dir.order = order
        var off = 0
        for (e in order) {
            // A 14-byte header plus the name, rounded up to 4: for an 8-byte name, 22 becomes 24.
            val recSize = (14 + e.name.size + 3) and 3.inv()
            // A record never straddles a sector boundary.
            if (off / 2048 != (off + recSize - 1) / 2048) off = (off + 2047) / 2048 * 2048
            e.offset = off
            off += recSize
        }
        // An empty directory still gets one whole sector, which `emit` fills with 0xFF.
        dir.tableSize = if (order.isEmpty()) 2048 else off
        for (e in order) if (e.isDir) tables(e)
    }

    /**
     * Counts only file bytes, matching the sum `copy` reports, so `done` reaches `total` exactly;
     * table and padding bytes are excluded.
     */
    fun totalBytes(dir: Entry): Long = dir.order.sumOf {
        if (it.isDir) totalBytes(it) else it.size
    }

    // --- output ---

    /** A sequential writer over the output channel, staging fills and copies
     *  through a 4 MiB buffer. */
    class Writer(private val ch: FileChannel) {
        /**
         * One 4 MiB direct buffer shared by `fill` and `copy`, so the two must not run
         * interleaved.
         */
        private val buf: ByteBuffer = ByteBuffer.allocateDirect(4 shl 20)
        var position: Long = 0
            private set

        fun put(b: ByteBuffer) {
            // `write` may accept only part of the buffer, so it loops, and `position` counts every
            // byte actually written.
            while (b.hasRemaining()) position += ch.write(b)
        }

        fun fill(n: Long, value: Byte) {
            var remaining = n
            while (remaining > 0) {
                val k = minOf(remaining, buf.capacity().toLong()).toInt()
                buf.clear()
                for (i in 0 until k) buf.put(value)
                buf.flip()
                put(buf)
                remaining -= k
            }
        }

        fun zeros(n: Long) = fill(n, 0)

        /** Zero-fill forward to [pos]; the layout only ever moves forward. */
        fun seekTo(pos: Long) {
            // Throws when asked to go backwards, which would mean the layout and the emit order
            // disagree.
            if (pos < position) throw IllegalStateException("layout out of order at $position, wanted $pos")
            zeros(pos - position)
        }

        /**
         * Reads at `p + buf.position()`, so partial reads continue where they stopped without
         * using the source channel's position. `copied` is called once per chunk after it is
         * written.
         */
        fun copy(src: FileChannel, pos: Long, n: Long, copied: (Long) -> Unit) {
            var p = pos
            var remaining = n
            while (remaining > 0) {
                buf.clear()
                buf.limit(minOf(remaining, buf.capacity().toLong()).toInt())
                while (buf.hasRemaining()) {
                    val read = src.read(buf, buf.position() + p)
                    if (read <= 0) throw IOException("The image ends early")
                }
                buf.flip()
                val k = buf.remaining()
                put(buf)
                p += k
                remaining -= k
                copied(k.toLong())
            }
        }

        /**
         * `force(false)` flushes the file's content but not necessarily its metadata.
         */
        fun flush() = ch.force(false)
    }

    fun emit(w: Writer, src: FileChannel, partition: Long, dir: Entry, copied: (Long) -> Unit) {
        w.seekTo(dir.outSector * 2048)
        // The table buffer is rounded up to whole sectors, so its padding is written out too.
        val table = ByteBuffer.allocate((nSectors(dir.tableSize.toLong()) * 2048).toInt())
            .order(ByteOrder.LITTLE_ENDIAN)
        // Unused table bytes are 0xFF.
        for (i in 0 until table.capacity()) table.put(i, 0xFF.toByte())
        for (e in dir.order) {
            table.position(e.offset)
            // Links are stored as offset / 4, and a missing child is stored as 0. The BST root
            // always sits at offset 0, but it is never anyone's child, so 0 stays unambiguous.
            table.putShort((e.left?.offset ?: 0).let { it / 4 }.toShort())
            table.putShort((e.right?.offset ?: 0).let { it / 4 }.toShort())
            table.putInt(e.outSector.toInt())
            // A directory's size is its table rounded up to sectors: a 100-byte table is recorded
            // as 2048.
            table.putInt((if (e.isDir) nSectors(e.tableSize.toLong()) * 2048 else e.size).toInt())
            table.put(e.attributes.toByte())
            table.put(e.name.size.toByte())
            table.put(e.name)
        }
        table.position(0)
        w.put(table)
        for (e in dir.order) if (!e.isDir) {
            w.seekTo(e.outSector * 2048)
            w.copy(src, partition + e.sector * 2048, e.size, copied)
            // Pads the file's last sector with 0xFF: a 5000-byte file leaves 904 bytes in its last
            // sector, so 1144 are added.
            w.fill((2048 - e.size % 2048) % 2048, 0xFF.toByte())
        }
        for (e in dir.order) if (e.isDir) emit(w, src, partition, e, copied)
    }

    /**
     * Writes 32 zero sectors and then a 2048-byte descriptor at byte 65536, where `convert` reads
     * it. The descriptor holds the magic, root sector, root table size and file time, with the
     * magic repeated in its last 20 bytes and zeros in between.
     */
    fun writeHeader(w: Writer, root: Entry, fileTime: ByteArray) {
        w.zeros(32 * 2048L) // everything before the volume descriptor
        val pvd = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN)
        pvd.put("MICROSOFT*XBOX*MEDIA".toByteArray(Charsets.US_ASCII))
        pvd.putInt(root.outSector.toInt())
        pvd.putInt(root.tableSize)
        pvd.put(fileTime)
        pvd.position(2048 - 20)
        pvd.put("MICROSOFT*XBOX*MEDIA".toByteArray(Charsets.US_ASCII))
        pvd.flip()
        w.put(pvd)
    }

    /**
     * Thrown from the progress callback to unwind `emit` and the `use` blocks; `convert` maps it
     * to `Cancelled`.
     */
    class CancelledException : Exception()
}
