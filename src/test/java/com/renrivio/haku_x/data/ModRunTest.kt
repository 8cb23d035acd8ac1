/*
 * Checks per-game mod data: ModCatalog parses a game's mod and cheat definitions, ModChoices
 * stores which mods and cheats are on, and ModRun.write combines both into a tab-separated
 * manifest file. Choices must be set before write, because the manifest marks chosen mods as
 * patches and unchosen ones as patchoff.
 */
package com.renrivio.haku_x.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModRunTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun manifestHoldsChosenModFilesPatchesAndCheats() {
        // Folder names match the game key whatever its case.
        ModChoices(context, "4d530064.1").setMod("speed", true)
        ModChoices(context, "4d530064.1").setCheat("Unlock all", true)

        // write returns the manifest file paired with the cheat list, or null when the game has no
        // mods.
        val (file, cheats) = ModRun.write(context, "4d530064.1")!!

        // Every catalog cheat is returned, including "Infinite health", which was never switched
        // on here.
        assertEquals(listOf("Infinite health", "Unlock all"), cheats.map { it.name })
        val lines = file.readLines()
        // Each "file" line holds the path inside the game (with backslashes) and a path on the
        // device to the replacement content.
        val intro = lines.single { it.startsWith("file\t") }.split('\t')
        assertEquals("media\\intro.txt", intro[1])
        assertEquals("intro replaced", java.io.File(intro[2]).readText().trim())
        // The chosen "speed" mod gives a "patch" line and the unchosen "hud" mod gives "patchoff",
        // each with target file, mod id and patch text.
        assertTrue("patch\tdefault.xbe\tspeed\t0x1000: 90 90" in lines)
        assertTrue("patchoff\tdefault.xbe\thud\t0x2000: 00" in lines)
        // The refresh rate comes from the chosen "speed" mod, whose catalog entry has refresh 60.
        assertTrue("refresh\t60" in lines)
        // The cheats close the manifest, each "cheat" line followed by its "code" line.
        assertEquals(listOf("cheat\t0\t0\tInfinite health", "code\t0x3000 01", "cheat\t1\t1\tUnlock all", "code\t0x4000 ff"),
            lines.dropWhile { !it.startsWith("cheat") })
    }

    @Test
    fun gameWithoutModsWritesNothing() {
        assertNull(ModRun.write(context, "00000001.0"))
    }

    @Test
    fun catalogParsesHeadersModulesAndCheatNotes() {
        // The key is uppercase here while write above used lowercase, and both reach the same mod
        // folder.
        val mods = ModCatalog.load(context, "4D530064.1")
        val speed = mods.mods.single { it.id == "speed" }
        assertEquals("Faster intro", speed.name)
        assertEquals("tester", speed.author)
        assertEquals(60, speed.refresh)
        assertEquals(listOf("default.xbe" to "0x1000: 90 90"), speed.patches)
        assertEquals("keeps health full", mods.cheats.first().note)
        // The last cheat is "Unlock all", marked to run once.
        assertTrue(mods.cheats.last().once)
    }

    @Test
    fun choicesAreRememberedAndOffRemovesThem() {
        val choices = ModChoices(context, "4D530064.1")
        choices.setMod("hud", true)
        // A fresh ModChoices for the same key sees the saved choice, so choices persist rather
        // than living in the instance.
        assertTrue(ModChoices(context, "4D530064.1").mod("hud"))
        choices.setMod("hud", false)
        // After switching it off, mod() reads false again.
        assertEquals(false, ModChoices(context, "4D530064.1").mod("hud"))
    }
}
