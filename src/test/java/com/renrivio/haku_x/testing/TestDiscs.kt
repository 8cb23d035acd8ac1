package com.renrivio.haku_x.testing

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Tiny Xbox disc images written by the tests. */
object TestDiscs {
    /** default.xbe: certificate ([title], [id], regions, [version], own and alternate save key), a 2x2 title image. */
    private fun xbe(title: String, id: Int, version: Int): ByteArray = ByteBuffer.allocate(0x430).order(ByteOrder.LITTLE_ENDIAN).apply {
        val base = 0x10000
        putInt(0, 0x48454258).putInt(0x104, base).putInt(0x108, 0x400)
        putInt(0x118, base + 0x180).putInt(0x11C, 1).putInt(0x120, base + 0x360)
        putInt(0x188, id)
        title.forEachIndexed { i, c -> putChar(0x18C + 2 * i, c) }
        putInt(0x1DC, 0x4D530099).putInt(0x220, 5).putInt(0x22C, version)
        put(0x240, 1).put(0x250, 2)
        putInt(0x36C, 0x400).putInt(0x370, 48).putInt(0x374, base + 0x3A0)
        "\$\$XTIMAGE".forEachIndexed { i, c -> put(0x3A0 + i, c.code.toByte()) }
        // XPR0, swizzled A8R8G8B8 2x2 after a 32-byte header
        putInt(0x400, 0x30525058).putInt(0x408, 32).putInt(0x418, 0x06 shl 8 or (1 shl 20) or (1 shl 24))
        for (i in 0 until 4) putInt(0x420 + 4 * i, 0xFF336699.toInt())
    }.array()

    /** A plain XISO: a.txt at the root of the name tree, default.xbe its right child. */
    fun xiso(title: String = "Test Game", id: Int = 0x4D530064, version: Int = 2): ByteArray {
        val xbe = xbe(title, id, version)
        val magic = "MICROSOFT*XBOX*MEDIA".toByteArray()
        return ByteBuffer.allocate(35 * 2048 + xbe.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            position(32 * 2048); put(magic).putInt(33).putInt(2048)
            position(33 * 2048 - 20); put(magic)
            putShort(0).putShort(5).putInt(34).putInt(5).put(0x20).put(5).put("a.txt".toByteArray()).put(0)
            putShort(0).putShort(0).putInt(35).putInt(xbe.size).put(0x20).put(11).put("default.xbe".toByteArray())
            position(34 * 2048); put("hello".toByteArray())
            position(35 * 2048); put(xbe)
        }.array()
    }

    fun fullDump(f: File, xiso: ByteArray = xiso()) =
        RandomAccessFile(f.apply { parentFile!!.mkdirs() }, "rw").use { it.seek(0x2080000); it.write(xiso) }
}
