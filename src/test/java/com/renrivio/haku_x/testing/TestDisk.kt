package com.renrivio.haku_x.testing

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.util.TreeMap

/**
 * Builds Xbox hard disks for tests: FATX volumes written into a sparse raw disk of the real size,
 * or the same disk as a qcow2 file that holds only the clusters written.
 */
class TestDisk {
    /** A file ([data] set) or a directory. */
    class Node(val name: String, val data: ByteArray?, val time: LocalDateTime, val children: List<Node>)

    private val writes = ArrayList<Pair<Long, ByteArray>>()

    /**
     * Formats a FATX volume with 16 KiB clusters at disk offset [at] holding [root]. The FAT
     * geometry is given, not computed: [wide] for 32-bit entries and [fat] its padded byte size.
     * Clusters are handed out every other one, so no chain is a plain run.
     */
    fun volume(at: Long, wide: Boolean, fat: Long, vararg root: Node) {
        val data = at + 0x1000 + fat
        val table = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
        var next = 1L
        fun chain(bytes: Int): List<Long> = List(maxOf(1, (bytes + CLUSTER - 1) / CLUSTER)) { next.also { next += 2 } }.also { c ->
            c.forEachIndexed { i, n ->
                val to = c.getOrNull(i + 1) ?: -1L
                if (wide) table.putInt(n.toInt() * 4, to.toInt()) else table.putShort(n.toInt() * 2, to.toInt().toShort())
            }
        }
        fun dir(children: List<Node>, cluster: Long) {
            val b = ByteBuffer.wrap(ByteArray(CLUSTER) { -1 }).order(ByteOrder.LITTLE_ENDIAN)
            for ((i, n) in children.withIndex()) {
                val c = chain(n.data?.size ?: 0)
                val e = i * 64
                b.put(e, n.name.length.toByte()).put(e + 1, if (n.data == null) 0x10 else 0)
                n.name.toByteArray(Charsets.ISO_8859_1).copyInto(b.array(), e + 2)
                b.putInt(e + 44, c[0].toInt()).putInt(e + 48, n.data?.size ?: 0)
                val t = n.time
                b.putShort(e + 52, (t.hour shl 11 or (t.minute shl 5) or t.second / 2).toShort())
                b.putShort(e + 54, ((t.year - 2000) shl 9 or (t.monthValue shl 5) or t.dayOfMonth).toShort())
                if (n.data == null) dir(n.children, c[0])
                else c.forEachIndexed { k, cl ->
                    writes += data + (cl - 1) * CLUSTER to n.data.copyOfRange(k * CLUSTER, minOf(n.data.size, (k + 1) * CLUSTER))
                }
            }
            writes += data + (cluster - 1) * CLUSTER to b.array()
        }
        dir(root.toList(), chain(0)[0])
        writes += at + 0x1000 to table.array()
        writes += at to ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN)
            .put("FATX".toByteArray()).putInt(0x1234).putInt(CLUSTER / 512).putInt(1).array()
    }

    /** The disk as a sparse raw image of [size] bytes. */
    fun raw(f: File, size: Long = SIZE): File = f.also {
        RandomAccessFile(it, "rw").use { r ->
            r.setLength(size)
            for ((o, b) in writes) { r.seek(o); r.write(b) }
        }
    }

    /** The disk as a qcow2 v3 image with 64 KiB clusters: header, L1, the L2 tables, then data. */
    fun qcow2(f: File, incompatible: Long = 0): File {
        val cs = 1 shl 16
        val perL2 = cs / 8
        val guest = TreeMap<Long, ByteArray>()
        for ((o, b) in writes) {
            var i = 0
            while (i < b.size) {
                val inC = ((o + i) % cs).toInt()
                val n = minOf(cs - inC, b.size - i)
                b.copyInto(guest.getOrPut((o + i) / cs) { ByteArray(cs) }, inC, i, i + n)
                i += n
            }
        }
        val tables = guest.keys.map { it / perL2 }.distinct()
        val out = ByteBuffer.allocate((2 + tables.size + guest.size) * cs)
        out.putInt(0, 0x514649fb).putInt(4, 3).putInt(20, 16).putLong(24, SIZE)
            .putInt(36, ((SIZE + cs.toLong() * perL2 - 1) / (cs.toLong() * perL2)).toInt()).putLong(40, cs.toLong())
            .putLong(72, incompatible).putInt(96, 4).putInt(100, 104)
        tables.forEachIndexed { k, t -> out.putLong(cs + (t * 8).toInt(), (2L + k) * cs) }
        guest.entries.forEachIndexed { j, (g, b) ->
            val host = (2 + tables.size + j) * cs
            out.putLong((2 + tables.indexOf(g / perL2)) * cs + (g % perL2).toInt() * 8, host.toLong())
            b.copyInto(out.array(), host)
        }
        f.writeBytes(out.array())
        return f
    }

    companion object {
        const val CLUSTER = 16384
        /** The size of an Xbox disk, and where its E: (32-bit FAT of 1253376 bytes) and X: (16-bit, 98304) begin. */
        const val SIZE = 0x1DD156000L
        const val E = 0xABE80000L
        const val X = 0x80000L

        fun file(name: String, data: ByteArray, time: LocalDateTime) = Node(name, data, time, emptyList())
        fun dir(name: String, time: LocalDateTime, vararg children: Node) = Node(name, null, time, children.toList())
    }
}
