/*
 * Reads qcow2 disk images through the DiskImage interface. The Reader constructor checks the
 * header and loads the whole L1 table. It refuses backing files, encryption, and unsupported
 * versions or feature bits. Each read is split into guest clusters. Each cluster is found through
 * its L1 slot and then an L2 table, and is copied from the file, zero-filled, or inflated. All
 * reads on one Reader share the L2 cache and the 64 KiB buffer.
 */
package com.renrivio.haku_x.data.hdd

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.zip.Inflater

object Qcow2 {
    /**
     * Keeps bits 9 to 55 of an entry, the host offset, and drops the flag bits around them.
     */
    private const val L1_OFFSET = 0x00fffffffffffe00L
    private const val L2_OFFSET = 0x00fffffffffffe00L
    /**
     * Bit 62 marks a compressed cluster, whose entry packs offset and sector count in a different
     * layout.
     */
    private const val COMPRESSED = 0x4000000000000000L
    /**
     * Bit 0 of an uncompressed L2 entry makes the cluster read as all zeros.
     */
    private const val ZERO_FLAG = 1L

    /**
     * Read-only qcow2 image: L1/L2 lookup straight off the channel; compressed clusters are
     * raw-deflate inflated via java.util.zip.
     */
    class Reader @Throws(IOException::class) constructor(private val ch: FileChannel) : DiskImage {

        override val format = "qcow2"

        private val l2Cache = HashMap<Long, LongArray>() // l2 table offset → entries (~64 tables max)
        private val clusterBits: Int
        private val clusterSize: Int
        override val size: Long
        private val l2Bits: Int
        private val l1: LongArray

        init {
            val h = ByteBuffer.allocate(104).order(ByteOrder.BIG_ENDIAN)
            ch.read(h, 0)
            require(h.getInt(0) == 0x514649fb) { "not a qcow2 image" }
            val version = h.getInt(4)
            if (version !in 2..3) throw IOException("qcow2 version $version isn't supported")
            if (h.getLong(8) != 0L) {
                throw IOException("this qcow2 image depends on a backing file; convert it to a standalone image first")
            }
            clusterBits = h.getInt(20)
            // Accepts clusters of 512 bytes up to 2 MiB; for example, 16 gives 64 KiB clusters.
            if (clusterBits !in 9..21) throw IOException("bad qcow2 cluster size")
            clusterSize = 1 shl clusterBits
            size = h.getLong(24)
            if (h.getInt(32) != 0) throw IOException("encrypted qcow2 images aren't supported")
            val l1Size = h.getInt(36)
            val l1Off = h.getLong(40)
            // The L1 table must fit an Int-sized buffer and lie inside the file, and Long math
            // keeps l1Size * 8 from overflowing.
            if (l1Size < 0 || l1Size > Int.MAX_VALUE / 8 || l1Off < 0 || l1Size * 8L > ch.size() - l1Off) {
                throw IOException("bad qcow2 L1 table")
            }
            if (version == 3) {
                val incompat = h.getLong(72)
                // Version 3 images with either of these incompatible-feature bits set are refused:
                // bit 2 is an external data file, bit 3 a compression type other than deflate.
                if (incompat and 0b1100L != 0L) {
                    throw IOException("this qcow2 image uses an external data file or zstd compression")
                }
            }
            // One L2 table fills a cluster of 8-byte entries, so it maps 2^(clusterBits-3)
            // clusters; with 64 KiB clusters that is 8192.
            l2Bits = clusterBits - 3
            val t = ByteBuffer.allocate(l1Size * 8).order(ByteOrder.BIG_ENDIAN)
            readFully(t, l1Off)
            l1 = LongArray(l1Size) { t.getLong(it * 8) }
        }

        /**
         * Used only when clusters are 64 KiB; other sizes allocate a fresh buffer per read call.
         */
        private val sharedBuffer = ByteArray(1 shl 16)

        @Throws(IOException::class)
        private fun readFully(b: ByteBuffer, at: Long) {
            var o = at
            while (b.hasRemaining()) {
                val n = ch.read(b, o)
                if (n <= 0) throw IOException("qcow2 image cut short")
                o += n
            }
            b.flip()
        }

        @Throws(IOException::class)
        private fun l2(i: Int): LongArray? {
            if (i >= l1.size) return null
            val off = l1[i] and L1_OFFSET
            // A zero offset means no L2 table is allocated, so every cluster it would map reads as
            // zeros.
            if (off == 0L) return null
            l2Cache[off]?.let { return it }
            val b = ByteBuffer.allocate(clusterSize).order(ByteOrder.BIG_ENDIAN)
            readFully(b, off)
            val t = LongArray(clusterSize / 8) { b.getLong(it * 8) }
            // Past 64 tables the whole cache is dropped instead of evicting single entries.
            if (l2Cache.size > 64) l2Cache.clear()
            l2Cache[off] = t
            return t
        }

        /** Guest cluster → host cluster bytes, handling compressed and zero entries. */
        private fun cluster(gc: Long, dst: ByteArray) {
            // High bits pick the L1 slot and the low l2Bits bits the L2 slot. A missing table
            // yields entry 0, which reads as zeros. For example, with 64 KiB clusters, guest
            // cluster 8195 is L1 slot 1, L2 slot 3.
            val e = l2((gc ushr l2Bits).toInt())?.get((gc and ((1L shl l2Bits) - 1)).toInt()) ?: 0L
            when {
                e and COMPRESSED != 0L -> {
                    // The low x bits hold the host byte offset and the next clusterBits-8 bits
                    // hold the sector count minus one; 16 cluster bits give x = 54.
                    val x = 62 - (clusterBits - 8)
                    val offset = e and ((1L shl x) - 1)
                    val sectors = ((e ushr x) and ((1L shl (clusterBits - 8)) - 1)) + 1
                    // Reads from offset to the end of its last 512-byte sector; offset 1000 with 2
                    // sectors gives 1024 - 488 = 536 bytes.
                    val nb = (512 * sectors - (offset and 511)).toInt()
                    val c = ByteBuffer.allocate(nb)
                    var o = offset
                    while (c.hasRemaining()) {
                        val n = ch.read(c, o)
                        // A read that hits end of file stops, and only the bytes already read are
                        // inflated.
                        if (n <= 0) break
                        o += n
                    }
                    // The true flag means raw deflate with no zlib header, and whatever the
                    // inflater doesn't fill is zeroed.
                    val inf = Inflater(true).apply { setInput(c.array(), 0, c.position()) }
                    val n = inf.inflate(dst, 0, clusterSize); inf.end()
                    dst.fill(0, n, clusterSize)
                }
                else -> {
                    val off = e and L2_OFFSET
                    if (off == 0L || e and ZERO_FLAG != 0L) dst.fill(0)
                    else readFully(ByteBuffer.wrap(dst), off)
                }
            }
        }

        override fun read(offset: Long, buf: ByteArray, len: Int) {
            val cl = if (sharedBuffer.size == clusterSize) sharedBuffer else ByteArray(clusterSize)
            var o = offset
            var i = 0
            while (i < len) {
                val gc = o ushr clusterBits
                // The copy stops at the cluster end; offset 65530 with 64 KiB clusters and len 100
                // copies 6 bytes, then 94 from the next cluster.
                val inC = (o and (clusterSize - 1L)).toInt()
                val n = minOf(clusterSize - inC, len - i)
                cluster(gc, cl)
                System.arraycopy(cl, inC, buf, i, n)
                o += n; i += n
            }
        }
    }
}
