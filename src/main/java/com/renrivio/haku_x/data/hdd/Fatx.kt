package com.renrivio.haku_x.data.hdd

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * Read-only FATX, the file system of the Xbox hard disk partitions: a 4 KiB superblock, one FAT
 * (16-bit entries on small partitions, 32-bit on large ones) padded to 4 KiB, then the clusters,
 * numbered from 1. A directory is a cluster chain of 64-byte entries.
 */
object Fatx {
    // "FATX" read as a little-endian int
    private const val MAGIC = 0x58544146
    private const val FAT_START = 0x1000L
    private const val ENTRY = 64
    private const val DIRECTORY = 0x10

    /** A directory entry; [written] is the last write time in epoch ms, 0 when none is recorded. */
    class Entry(val name: String, val isDirectory: Boolean, val size: Long, val firstCluster: Long, val written: Long)

    /**
     * One FATX volume. [read] fills a buffer from a partition-relative offset and [size] is the
     * partition's size; the constructor throws when the partition holds no FATX volume.
     */
    class Reader @Throws(IOException::class) constructor(
        private val read: (offset: Long, buf: ByteArray) -> Unit,
        size: Long,
    ) {
        private val clusterSize: Int
        private val wide: Boolean
        private val dataStart: Long
        private val last: Long
        private val root: Long

        init {
            val h = ByteBuffer.wrap(ByteArray(18).also { read(0, it) }).order(ByteOrder.LITTLE_ENDIAN)
            if (h.getInt(0) != MAGIC) throw IOException("not a FATX volume")
            // Sectors are 512 bytes and the Xbox formats with 32 a cluster; anything but a power
            // of two is no FATX superblock.
            val sectors = h.getInt(8)
            if (sectors !in 1..2048 || sectors and (sectors - 1) != 0) throw IOException("not a FATX volume: bad cluster size")
            clusterSize = sectors * 512
            // The FAT has an entry for every cluster the partition could hold; past 0xFFF0 of them
            // the entries are 32-bit.
            val clusters = size / clusterSize
            wide = clusters >= 0xFFF0
            dataStart = FAT_START + (clusters * (if (wide) 4 else 2) + 4095) / 4096 * 4096
            last = (size - dataStart) / clusterSize
            root = h.getInt(12).toLong() and 0xFFFFFFFFL
            if (last < 1 || root !in 1..last) throw IOException("not a FATX volume: bad layout")
        }

        // The FAT is read a 4 KiB page at a time; chains mostly run forward, so one page serves
        // many lookups.
        private val page = ByteArray(4096)
        private var pageAt = -1L

        /** The cluster after [c], or 0 at the end of its chain or on a link out of the volume. */
        private fun next(c: Long): Long {
            val at = FAT_START + c * (if (wide) 4 else 2)
            val p = at and 4095L.inv()
            if (p != pageAt) {
                pageAt = -1
                read(p, page)
                pageAt = p
            }
            val b = ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN)
            val o = (at - p).toInt()
            val n = if (wide) b.getInt(o).toLong() and 0xFFFFFFFFL else b.getShort(o).toLong() and 0xFFFF
            // End-of-chain marks (0xFFF8.., 0xFFFFFFF8..) are past the last cluster too.
            return if (n in 1..last) n else 0
        }

        /** Calls [each] with the offset of every cluster of the chain from [first] until it returns false. */
        private inline fun chain(first: Long, each: (offset: Long) -> Boolean) {
            var c = first
            var steps = 0L
            // A chain longer than the volume loops; it is cut there.
            while (c in 1..last && steps++ < last) {
                if (!each(dataStart + (c - 1) * clusterSize)) return
                c = next(c)
            }
        }

        /** The entries of the root ([first] null) or of the directory starting at cluster [first]. */
        fun list(first: Long? = null): List<Entry> {
            val out = ArrayList<Entry>()
            val buf = ByteArray(clusterSize)
            val b = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
            chain(first ?: root) { at ->
                read(at, buf)
                for (i in 0 until clusterSize step ENTRY) {
                    val len = buf[i].toInt() and 0xFF
                    // 0x00 and 0xFF end the directory; 0xE5 is a deleted entry.
                    if (len == 0 || len == 0xFF) return@chain false
                    if (len == 0xE5 || len > 42) continue
                    val dir = buf[i + 1].toInt() and DIRECTORY != 0
                    out += Entry(
                        name = String(buf, i + 2, len, Charsets.ISO_8859_1),
                        isDirectory = dir,
                        size = if (dir) 0 else b.getInt(i + 48).toLong() and 0xFFFFFFFFL,
                        firstCluster = b.getInt(i + 44).toLong() and 0xFFFFFFFFL,
                        written = time(b.getShort(i + 54).toInt() and 0xFFFF, b.getShort(i + 52).toInt() and 0xFFFF),
                    )
                }
                true
            }
            return out
        }

        /** Streams the file [e] to [sink], one cluster at a time. */
        fun readFile(e: Entry, sink: (buf: ByteArray, n: Int) -> Unit) {
            var left = e.size
            val buf = ByteArray(clusterSize)
            chain(e.firstCluster) { at ->
                if (left <= 0) return@chain false
                val n = minOf(left, clusterSize.toLong()).toInt()
                read(at, buf)
                sink(buf, n)
                left -= n
                left > 0
            }
            if (left > 0) throw IOException("${e.name}: its cluster chain ends before the file does")
        }

        /**
         * FAT date and time words with years counted from 2000, taken as UTC; 0 when the date is
         * unset or not a date.
         */
        private fun time(date: Int, time: Int): Long {
            val day = date and 31
            val month = (date shr 5) and 15
            if (day == 0 || month !in 1..12) return 0
            return runCatching {
                LocalDateTime.of(2000 + (date shr 9), month, day, time shr 11, (time shr 5) and 63, (time and 31) * 2)
                    .toEpochSecond(ZoneOffset.UTC) * 1000
            }.getOrDefault(0L)
        }
    }
}
