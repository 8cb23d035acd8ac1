/*
 * Checks how GameScanner turns a served document tree into game entries: it keeps disc images,
 * drops other files, cleans titles from file names and records each game's relative path, size and
 * folder. Each scan test builds real files in a temporary folder, serves them through TestDocs as
 * a tree URI and compares the scanner's list in order.
 */
package com.renrivio.haku_x.data

import com.renrivio.haku_x.testing.TestDocs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GameScannerTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes `bytes` zero bytes at `path` under `root`, creating any missing parent folders first,
     * so nested paths like "More/Jet Set.cso" work.
     */
    private fun put(root: File, path: String, bytes: Int = 16) =
        File(root, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(bytes)) }

    @Test
    fun scanFindsDiscsWithTitlesAndSkipsTheRest() {
        val root = tmp.newFolder("games")
        // Both the "(USA)" and "[!]" tags are dropped from the title, leaving "Halo". The 32-byte
        // size is checked below as sizeBytes.
        put(root, "Halo (USA) [!].iso", 32)
        put(root, "More/Jet Set.cso")
        // Not a disc image, so it must not show up in the result at all.
        put(root, "notes.txt")
        val tree = TestDocs.serve(root)

        val games = GameScanner.scan(RuntimeEnvironment.getApplication(), listOf(tree))

        assertEquals(listOf("Halo", "Jet Set"), games.map { it.title })
        // Paths are relative to the served tree root and use forward slashes, even for the nested
        // "More" folder.
        assertEquals(listOf("Halo (USA) [!].iso", "More/Jet Set.cso"), games.map { it.relativePath })
        assertEquals(32L, games[0].sizeBytes)
        assertEquals(tree, games[0].folder)
    }

    @Test
    fun convertedXisoHidesItsOriginalAndOriginalIsosIsSkipped() {
        val root = tmp.newFolder("games")
        put(root, "Sub/Game.iso")
        put(root, "Sub/Game.xiso.iso")
        put(root, "Original ISOs/Game.iso")
        val tree = TestDocs.serve(root)

        // scan also takes a single tree, not only a list.
        val games = GameScanner.scan(RuntimeEnvironment.getApplication(), tree)

        // The converted ".xiso.iso" hides the plain "Game.iso" beside it, and nothing under
        // "Original ISOs" is listed.
        assertEquals(listOf("Sub/Game.xiso.iso"), games.map { it.relativePath })
        // Both ".xiso" and ".iso" are stripped, so the title is "Game".
        assertEquals("Game", games.single().title)
    }

    @Test
    fun bracketsStayWhenAsked() {
        // brackets = true keeps the "(USA)" tag; the folder prefix "a/" is still dropped.
        assertEquals("Halo (USA)", GameScanner.fileTitle("a/Halo (USA).iso", brackets = true))
        // A name made only of a bracket tag comes back whole rather than empty.
        assertEquals("[USA]", GameScanner.fileTitle("[USA].iso", brackets = false))
    }
}
