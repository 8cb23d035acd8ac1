/*
 * Checks SaveArchive: write zips the picked saves of a title together with its TitleMeta, plan
 * reads an archive without writing and says what it would replace, and extract writes it into a
 * console folder. A save in the archive replaces its namesake whole, matching folder names
 * case-insensitively, while other saves stay; entries whose path leaves their title folder are
 * skipped by both plan and extract.
 */
package com.renrivio.haku_x.data.hdd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class SaveArchiveTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes text at `path` under `root`, creating parent folders first.
     */
    private fun put(root: File, path: String, text: String) =
        File(root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun pickedSavesExportAndReplaceTheirNamesakesWhole() {
        val src = tmp.newFolder("src")
        File(src, "UDATA/4d530064").mkdirs()
        // TitleMeta written as UTF-16LE without a byte-order mark; plan still reads "Halo" from
        // it.
        File(src, "UDATA/4d530064/TitleMeta.xbx").writeBytes("TitleName=Halo\r\n".toByteArray(Charsets.UTF_16LE))
        val picked = put(src, "UDATA/4d530064/save1/a.bin", "one").parentFile!!
        put(src, "UDATA/4d530064/save2/b.bin", "two")
        val zip = tmp.newFile("saves.zip")
        // Only save1 is picked, so the two entries are its a.bin and the title's TitleMeta.xbx;
        // save2 is left out.
        assertEquals(2, zip.outputStream().use {
            SaveArchive.write(it, listOf(SaveArchive.Pick(picked.parentFile!!, listOf(picked))))
        })
        // On this console the save exists under other case, with a file the archived one lacks.
        val e = tmp.newFolder("e")
        val old = put(e, "UDATA/4D530064/SAVE1/old.bin", "old")
        val other = put(e, "UDATA/4D530064/save3/c.bin", "three")

        // plan only reads the archive; the console folder is not changed yet.
        val plan = zip.inputStream().use { SaveArchive.plan(it, e) }
        assertEquals("saves", plan.kind)
        assertEquals(mapOf("4d530064" to setOf("save1")), plan.saves)
        assertEquals("Halo", plan.names["4d530064"])
        // The archive's "save1" matches the console's "SAVE1" despite the case, so one save counts
        // as replaced.
        assertEquals(1, plan.replaced)
        assertEquals(2, plan.files)

        val result = zip.inputStream().use { SaveArchive.extract(it, e) }
        assertEquals(2, result.files)
        assertFalse(old.exists())
        // The save goes into the existing "4D530064" title folder, named "save1" as in the
        // archive.
        assertEquals("one", File(e, "UDATA/4D530064/save1/a.bin").readText())
        assertFalse(File(e, "UDATA/4D530064/save2").exists())
        // save3 is not in the archive and stays untouched.
        assertTrue(other.isFile)
    }

    @Test
    fun entriesClimbingOutOfTheirTitleAreRefused() {
        val zip = tmp.newFile("slip.zip")
        // After "save1" the ".." steps climb four levels, above "UDATA" and out of the extraction
        // folder.
        val slip = "UDATA/4d530064/save1/../../../../evil.txt"
        ZipOutputStream(zip.outputStream()).use { z ->
            for (name in listOf(slip, "UDATA/4d530064/save1/ok.bin")) {
                z.putNextEntry(ZipEntry(name)); z.write(1); z.closeEntry()
            }
        }
        val e = tmp.newFolder("e")

        // plan and extract report the same skipped entry, so a preview matches what extraction
        // does.
        assertEquals(listOf(slip), zip.inputStream().use { SaveArchive.plan(it, e) }.skipped)
        assertEquals(listOf(slip), zip.inputStream().use { SaveArchive.extract(it, e) }.skipped)
        // The valid entry beside the skipped one is still extracted.
        assertTrue(File(e, "UDATA/4d530064/save1/ok.bin").isFile)
        // The whole temporary folder is searched, so "evil.txt" is not found outside the target
        // either.
        assertFalse(tmp.root.walk().any { it.name == "evil.txt" })
    }
}
