/*
 * Drives the hard-disk screen under Robolectric against real files under the app's files
 * directory, plus a served documents tree that stands in for the system picker. Every test first
 * calls show(). It lays out one game folder holding a title meta file, with one save inside it
 * that has its own meta file and a 3000-byte data file. It then composes HddScreen with a fresh
 * HddViewModel and waits until the game title is listed. pick() answers the picker or creator that
 * the screen launched most recently, so it must come after the click that opens one. The tests
 * cover usage and save listing, backup and restore, save-archive import, console-file setup and
 * save deletion.
 */
package com.renrivio.haku_x.ui.hdd

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renrivio.haku_x.testing.TestDocs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

// A tall screen, so the whole list is composed.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class HddScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The HDD path the screen reads is Partition1/UDATA, then a title folder, then a save folder.
     * The title folder, which is this file's parent, holds TitleMeta.xbx.
     */
    private val save = File(app.filesDir, "native/hdd/Partition1/UDATA/4d530064/save1")
    private lateinit var tree: Uri

    /**
     * Builds a metadata file body of one key=value line ended by CRLF, encoded as UTF-16LE. The
     * leading U+FEFF therefore becomes the bytes FF FE.
     */
    private fun meta(key: String, value: String) = "\uFEFF$key=$value\r\n".toByteArray(Charsets.UTF_16LE)

    /** The HDD folder holds one game with one save; the screen is shown over it. */
    private fun show() {
        // Kept for pick(), which resolves picked paths as documents under this tree.
        tree = TestDocs.serve(tmp.newFolder("docs"))
        save.mkdirs()
        File(save.parentFile, "TitleMeta.xbx").writeBytes(meta("TitleName", "Halo"))
        File(save, "SaveMeta.xbx").writeBytes(meta("Name", "Silent Cartographer"))
        // These 3000 zero bytes are the size the restore test checks after the save folder has
        // been deleted.
        File(save, "data.bin").writeBytes(ByteArray(3000))
        // A view model of this test's application (the default factory keeps the first test's).
        rule.setContent { HddScreen(onBack = {}, vm = HddViewModel(app)) }
        // Blocks until the scan has listed the title from TitleMeta.xbx, so no test acts on a
        // half-loaded screen.
        shown("Halo")
    }

    /**
     * Polls the semantics tree for up to ten seconds. It passes as soon as any node shows exactly
     * this text.
     */
    private fun shown(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /** The document picker (or creator) hands back [path] under the test's documents. */
    private fun pick(path: String): Uri {
        rule.waitForIdle()
        // The shadow records activities started for a result. nextStartedActivityForResult takes
        // the latest unanswered one, so pick() only works after the screen has launched a picker.
        val a = shadowOf(rule.activity)
        val doc = TestDocs.doc(tree, path)
        // Answers that exact request with RESULT_OK and the document URI, as a picker would.
        a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(doc))
        return doc
    }

    @Test
    fun showsUsageAndSaves() {
        show()
        // The expected size is asked of a second view model's store over the same files. The check
        // therefore follows whatever the store counts instead of a fixed byte figure.
        val saves = HddViewModel(app).store.usage().saves
        rule.onNodeWithText(Formatter.formatShortFileSize(app, saves)).assertExists()
        // The game row shows the title folder name in upper case, followed by its save size.
        rule.onNodeWithText("4D530064 · ${Formatter.formatShortFileSize(app, saves)}").assertExists()
        click("Halo")
        shown("Silent Cartographer")
    }

    @Test
    fun backupIsWrittenAndRestored() {
        show()
        click("Back up hard disk")
        click("Back up")
        pick("backup.zip")
        shown("Backup complete")
        click("OK")

        // With the save folder gone, data.bin can only come back from the zip.
        save.deleteRecursively()
        click("Restore from backup")
        pick("backup.zip")
        shown("Restore backup?")
        click("Restore")
        shown("Restore complete")
        // The restored file has the 3000 bytes that show() wrote.
        assertEquals(3000L, File(save, "data.bin").length())
    }

    @Test
    fun saveArchiveIsImportedAfterItsConfirmation() {
        show()
        // The zip goes into the served documents root. It holds one title whose meta names it, and
        // one 10-byte file in a save folder.
        ZipOutputStream(File(TestDocs.root, "saves.zip").outputStream()).use { z ->
            z.putNextEntry(ZipEntry("UDATA/4d530069/TitleMeta.xbx")); z.write(meta("TitleName", "Fable"))
            z.putNextEntry(ZipEntry("UDATA/4d530069/slot/save.dat")); z.write(ByteArray(10))
        }
        click("Import saves")
        pick("saves.zip")
        // One title with one save folder gives the count and title shown in the prompt.
        shown("Import 1 save for Fable?")
        // Made elsewhere, and no console files to re-sign with.
        rule.onNodeWithText("Some saves come from another console. Without the console files they cannot be re-signed and may not load.").assertExists()
        click("Import")
        shown("Fable")
        // The import lands under the same Partition1/UDATA layout, in a folder named after the
        // title folder in the archive.
        assertEquals(10L, File(app.filesDir, "native/hdd/Partition1/UDATA/4d530069/slot/save.dat").length())
    }

    @Test
    fun consoleFilesAreSetAndTheImageImportGetsReady() {
        show()
        // The files are 512 bytes for MCPX, 256 KiB for flash and 256 bytes for the EEPROM, the
        // sizes the loop below gets accepted.
        File(TestDocs.root, "mcpx.bin").writeBytes(ByteArray(512))
        File(TestDocs.root, "flash.bin").writeBytes(ByteArray(256 * 1024))
        File(TestDocs.root, "eeprom.bin").writeBytes(ByteArray(256))
        // Until all three files are set, the screen shows this hint in place of the image import.
        shown("Set the MCPX boot ROM, BIOS and EEPROM files first.")

        // Rows in MCPX, BIOS, EEPROM order; a file of the wrong size is refused.
        rule.onAllNodesWithText("Set")[1].performClick()
        pick("mcpx.bin")
        shown("This is not a valid Xbox BIOS file.")
        rule.onNodeWithText("Loaded").assertDoesNotExist()

        // Sets each row in turn. After the i-th pick, exactly i + 1 rows must read Loaded, so each
        // wait confirms one more accepted file.
        for ((i, name) in listOf("mcpx.bin", "flash.bin", "eeprom.bin").withIndex()) {
            rule.onAllNodesWithText("Set")[i].performClick()
            pick(name)
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Loaded").fetchSemanticsNodes().size == i + 1 }
        }
        // Only once all three are loaded does the image-import description appear.
        shown("Bring in saves and data from an Xbox hard disk image (raw or qcow2).")
    }

    @Test
    fun saveIsDeletedAfterItsConfirmation() {
        show()
        click("Halo")
        shown("Silent Cartographer")
        // The game holds one save, so the first Delete icon belongs to it.
        rule.onAllNodesWithContentDescription("Delete")[0].performClick()
        shown("This save will be deleted from the hard disk.")
        click("Delete")
        // Waits for the row to leave the tree before checking that the folder itself is gone.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Silent Cartographer").fetchSemanticsNodes().isEmpty() }
        assertFalse(save.exists())
    }
}
