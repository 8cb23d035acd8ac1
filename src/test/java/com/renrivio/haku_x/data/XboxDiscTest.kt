/*
 * Checks reading Xbox disc metadata and converting full dumps to XISO. GameScanner lists the
 * images, DiscInfoCache.read parses title, title id, version, regions, icon and partition offset,
 * and XboxDisc.open gives direct access to save keys and the title image. XisoConverter.convert
 * writes the XISO beside the dump and moves the original away; DiscInfoCache.converted then
 * carries the cached info over to the new entry.
 */
package com.renrivio.haku_x.data

import com.renrivio.haku_x.testing.TestDiscs.fullDump
import com.renrivio.haku_x.testing.TestDiscs.xiso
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

@RunWith(RobolectricTestRunner::class)
class XboxDiscTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun discInfoIsReadFromXisoAndFullDumpButNotFromOtherFiles() {
        val root = tmp.newFolder("games")
        // A bare XISO; the full dump below carries a game partition at an offset.
        File(root, "Game.iso").writeBytes(xiso())
        fullDump(File(root, "Dump.iso"))
        // Zero-filled and the same .iso extension, yet it has no readable disc data.
        File(root, "Other.iso").writeBytes(ByteArray(0x20000))
        // Sorting by title gives Dump, Game, Other, the order destructured below.
        val games = GameScanner.scan(app, TestDocs.serve(root)).sortedBy { it.title }
        val cache = DiscInfoCache(app)

        val (dump, game, other) = games.map { cache.read(it) }
        for (info in listOf(game!!, dump!!)) {
            assertEquals(listOf("Test Game", "4D530064", 2L, 5), listOf(info.title, info.titleIdText, info.version, info.regions))
            assertTrue(info.icon!!.isFile)
        }
        // The XISO's partition starts at 0; the full dump's starts at 0x2080000.
        assertEquals(0L to 0x2080000L, game.partition to dump.partition)
        assertNull(other)
        // The disc's own title comes first, then the alternate title with its own key.
        val (keys, pixel) = XboxDisc.open(app, games[1].uri) { it.saveKeys to it.titleImage()!!.getPixel(1, 1) }!!
        // Each title id maps to the first byte of its key: 1 for the disc's own title, 2 for the
        // alternate.
        assertEquals(mapOf(0x4D530064L to 1, 0x4D530099L to 2), keys.mapValues { it.value[0].toInt() })
        // The pixel at (1, 1) is read as ARGB.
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

        // progress records the last (done, total) pair; cancelled always answers false so the
        // conversion runs to the end.
        val done = XisoConverter.convert(app, tree, game, progress = { d, t -> last = d to t }, cancelled = { false })

        // The original is moved into an "Original ISOs" folder beside it rather than deleted.
        assertTrue((done as XisoConverter.Result.Done).originalMoved)
        assertTrue(File(root, "Sub/Original ISOs/Dump.iso").isFile)
        assertEquals(last.second, last.first)
        val xiso = GameScanner.scan(app, tree).single()
        // The next scan lists only the new ".xiso.iso"; the moved original sits under "Original
        // ISOs", which the scanner skips.
        assertEquals("Sub/Dump.xiso.iso", xiso.relativePath)
        cache.converted(game, info, xiso)
        val carried = cache.cached(xiso)!!
        // The carried info matches the old apart from a zero partition and its icon, which is a
        // separate file that still exists.
        assertEquals(info.copy(partition = 0L, icon = null), carried.copy(icon = null))
        assertNotNull(carried.icon)
        assertEquals("Test Game" to 0L, XboxDisc.open(app, xiso.uri) { it.titleName to it.partitionOffset })
    }
}
