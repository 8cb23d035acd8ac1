package com.renrivio.haku_x.data

import com.renrivio.haku_x.testing.TestDocs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class XboxDiscTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    /** default.xbe: certificate (title, id, regions, version, own and alternate save key), a 2x2 title image. */
    private fun xbe(): ByteArray = ByteBuffer.allocate(0x430).order(ByteOrder.LITTLE_ENDIAN).apply {
        val base = 0x10000
        putInt(0, 0x48454258).putInt(0x104, base).putInt(0x108, 0x400)
        putInt(0x118, base + 0x180).putInt(0x11C, 1).putInt(0x120, base + 0x360)
        putInt(0x188, 0x4D530064)
        "Test Game".forEachIndexed { i, c -> putChar(0x18C + 2 * i, c) }
        putInt(0x1DC, 0x4D530099).putInt(0x220, 5).putInt(0x22C, 2)
        put(0x240, 1).put(0x250, 2)
        putInt(0x36C, 0x400).putInt(0x370, 48).putInt(0x374, base + 0x3A0)
        "\$\$XTIMAGE".forEachIndexed { i, c -> put(0x3A0 + i, c.code.toByte()) }
        // XPR0, swizzled A8R8G8B8 2x2 after a 32-byte header
        putInt(0x400, 0x30525058).putInt(0x408, 32).putInt(0x418, 0x06 shl 8 or (1 shl 20) or (1 shl 24))
        for (i in 0 until 4) putInt(0x420 + 4 * i, 0xFF336699.toInt())
    }.array()

    /** A plain XISO: a.txt at the root of the name tree, default.xbe its right child. */
    private fun xiso(): ByteArray {
        val xbe = xbe()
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

    private fun fullDump(f: File) = RandomAccessFile(f.apply { parentFile!!.mkdirs() }, "rw").use { it.seek(0x2080000); it.write(xiso()) }

    @Test
    fun discInfoIsReadFromXisoAndFullDumpButNotFromOtherFiles() {
        val root = tmp.newFolder("games")
        File(root, "Game.iso").writeBytes(xiso())
        fullDump(File(root, "Dump.iso"))
        File(root, "Other.iso").writeBytes(ByteArray(0x20000))
        val games = GameScanner.scan(app, TestDocs.serve(root)).sortedBy { it.title }
        val cache = DiscInfoCache(app)

        val (dump, game, other) = games.map { cache.read(it) }
        for (info in listOf(game!!, dump!!)) {
            assertEquals(listOf("Test Game", "4D530064", 2L, 5), listOf(info.title, info.titleIdText, info.version, info.regions))
            assertTrue(info.icon!!.isFile)
        }
        assertEquals(0L to 0x2080000L, game.partition to dump.partition)
        assertNull(other)
        // The disc's own title comes first, then the alternate title with its own key.
        val (keys, pixel) = XboxDisc.open(app, games[1].uri) { it.saveKeys to it.titleImage()!!.getPixel(1, 1) }!!
        assertEquals(mapOf(0x4D530064L to 1, 0x4D530099L to 2), keys.mapValues { it.value[0].toInt() })
        assertEquals(0xFF336699.toInt(), pixel)
    }

    @Test
    fun fullDumpConvertsToAnXisoThatReadsBackWithItsCachedInfo() {
        val root = tmp.newFolder("games")
        fullDump(File(root, "Sub/Dump.iso"))
        val tree = TestDocs.serve(root)
        val game = GameScanner.scan(app, tree).single()
        val cache = DiscInfoCache(app)
        val info = cache.read(game)!!
        var last = 0L to -1L

        val done = XisoConverter.convert(app, tree, game, progress = { d, t -> last = d to t }, cancelled = { false })

        assertTrue((done as XisoConverter.Result.Done).originalMoved)
        assertTrue(File(root, "Sub/Original ISOs/Dump.iso").isFile)
        assertEquals(last.second, last.first)
        val xiso = GameScanner.scan(app, tree).single()
        assertEquals("Sub/Dump.xiso.iso", xiso.relativePath)
        cache.converted(game, info, xiso)
        val carried = cache.cached(xiso)!!
        assertEquals(info.copy(partition = 0L, icon = null), carried.copy(icon = null))
        assertNotNull(carried.icon)
        assertEquals("Test Game" to 0L, XboxDisc.open(app, xiso.uri) { it.titleName to it.partitionOffset })
    }
}
