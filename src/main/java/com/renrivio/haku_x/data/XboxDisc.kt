package com.renrivio.haku_x.data

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * An Xbox disc image, a plain XISO or a full dump, and what its `default.xbe` says of the game:
 * the XBE certificate (title, id, version, regions, save keys) and the title image section.
 */
class XboxDisc private constructor(
    private val ch: FileChannel,
    /** Where the game partition starts in the image; 0 for a plain XISO. */
    val partitionOffset: Long,
    // The XBE's headers (certificate and section table), read at once.
    private val xbe: ByteBuffer,
    // Where default.xbe starts in the image.
    private val xbeStart: Long,
) {
    // Addresses in the headers are virtual: the headers load at the base address.
    private val base = xbe.getInt(0x104)
    private val cert = xbe.getInt(0x118) - base

    val titleId: Long = xbe.getInt(cert + 0x08).toUInt().toLong()

    /** The title as the certificate spells it (40 UTF-16 characters, NUL-padded); null when blank. */
    val titleName: String? = ByteArray(80) { xbe.get(cert + 0x0C + it) }
        .toString(Charsets.UTF_16LE).substringBefore('\u0000').trim().takeIf { it.isNotEmpty() }

    /** Region bits: 1 North America (NTSC), 2 Japan (NTSC-J), 4 the rest of the world (PAL). */
    val regions: Int = xbe.getInt(cert + 0xA0) and 7

    val version: Long = xbe.getInt(cert + 0xAC).toUInt().toLong()

    /**
     * Title id to save signature key: the disc's own title first, then the alternate titles the
     * certificate lists (an id of zero marks an unused slot).
     */
    val saveKeys: Map<Long, ByteArray> = LinkedHashMap<Long, ByteArray>().apply {
        put(titleId, key(cert + 0xC0))
        for (i in 0 until 16) {
            val id = xbe.getInt(cert + 0x5C + i * 4).toUInt().toLong()
            if (id != 0L && id !in this) put(id, key(cert + 0xD0 + i * 16))
        }
    }

    private fun key(at: Int) = ByteArray(16) { xbe.get(at + it) }

    /** The title image (the XBE's `$$XTIMAGE` section, an XPR texture), or null when it has none we can decode. */
    fun titleImage(): Bitmap? = try {
        val sections = xbe.getInt(0x120) - base
        (0 until xbe.getInt(0x11C)).asSequence().map { sections + it * 0x38 }
            .firstOrNull { cString(xbe.getInt(it + 0x14) - base) == "\$\$XTIMAGE" }
            ?.let { s ->
                val size = xbe.getInt(s + 0x10)
                // Title images are small; a larger size is no image of ours.
                if (size !in 1..(1 shl 20)) null
                else XprImage.decode(XisoConverter.readAt(ch, xbeStart + xbe.getInt(s + 0x0C).toUInt().toLong(), size))
            }
    } catch (e: Exception) {
        // A broken image section leaves the disc without artwork, but still readable.
        Log.w(TAG, "title image: $e")
        null
    }

    private fun cString(at: Int): String =
        generateSequence(at) { it + 1 }.map { xbe.get(it) }.takeWhile { it != 0.toByte() }.take(64)
            .toList().toByteArray().toString(Charsets.US_ASCII)

    companion object {
        private const val TAG = "hakuX-disc"
        private val MAGIC = "MICROSOFT*XBOX*MEDIA".toByteArray(Charsets.US_ASCII)

        // Where the game partition starts: 0 in a plain XISO; in full dumps of the three disc
        // generations (XGD1, XGD2, XGD3) it follows the video partition.
        private val PARTITIONS = longArrayOf(0L, 0x18300000L, 0xFD90000L, 0x2080000L)

        /**
         * Opens the image at [uri] and runs [block] on it while it is open. Null when the image
         * can't be read or is no Xbox disc (other formats, such as CSO, included).
         */
        fun <T> open(context: Context, uri: Uri, block: (XboxDisc) -> T): T? = try {
            context.contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
                FileInputStream(fd.fileDescriptor).use { block(read(it.channel) ?: return null) }
            }
        } catch (e: Exception) {
            Log.w(TAG, "$uri: $e")
            null
        }

        /** Byte offset of the XDVDFS volume in the image, or null when it is no Xbox disc. */
        fun partitionOf(ch: FileChannel): Long? = PARTITIONS.firstOrNull { p ->
            ch.size() >= p + 0x10000 + 2048 &&
                XisoConverter.readAt(ch, p + 0x10000, MAGIC.size).let { b -> MAGIC.indices.all { b.get(it) == MAGIC[it] } }
        }

        private fun read(ch: FileChannel): XboxDisc? {
            val partition = partitionOf(ch) ?: return null
            val descriptor = XisoConverter.readAt(ch, partition + 0x10000 + 20, 8)
            val (sector, size) = find(ch, partition, descriptor.getInt(0).toUInt().toLong(),
                descriptor.getInt(4).toUInt().toLong(), "default.xbe") ?: return null
            val start = partition + sector * 2048
            val head = XisoConverter.readAt(ch, start, 0x178)
            if (head.getInt(0) != 0x48454258) return null // "XBEH"
            // The headers hold the certificate and the section table.
            val headers = head.getInt(0x108).toUInt().toLong().coerceAtMost(size)
            if (headers > 16 shl 20) throw IOException("XBE headers too large")
            return XboxDisc(ch, partition, XisoConverter.readAt(ch, start, headers.toInt()), start)
        }

        /**
         * Sector and size of [name] in a directory: its table is a binary tree ordered like
         * [XisoConverter.NAME_ORDER], child links in 4-byte units, 0 for none.
         */
        private fun find(ch: FileChannel, partition: Long, sector: Long, size: Long, name: String): Pair<Long, Long>? {
            if (size !in 14..(64L shl 20)) return null
            val table = XisoConverter.readAt(ch, partition + sector * 2048, size.toInt())
            val want = XisoConverter.Entry(name.toByteArray(Charsets.US_ASCII), 0, 0, 0, null)
            var off = 0
            val seen = HashSet<Int>()
            // A looping table ends the search instead of spinning.
            while (off + 14 <= table.capacity() && seen.add(off)) {
                val len = table.get(off + 13).toInt() and 0xFF
                if (off + 14 + len > table.capacity()) return null
                val here = XisoConverter.Entry(ByteArray(len) { table.get(off + 14 + it) }, 0, 0, 0, null)
                val c = XisoConverter.NAME_ORDER.compare(want, here)
                if (c == 0) return table.getInt(off + 4).toUInt().toLong() to table.getInt(off + 8).toUInt().toLong()
                off = (table.getShort(off + if (c < 0) 0 else 2).toInt() and 0xFFFF) * 4
                if (off == 0) return null
            }
            return null
        }
    }
}
