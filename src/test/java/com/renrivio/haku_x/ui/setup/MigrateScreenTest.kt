/*
 * Tests migration of a previous install kept in an x1box folder under the app files. layOut()
 * writes the three console files and returns the image path without creating the image. image()
 * writes a qcow2 disk with one game's save on its E volume. MigrateScreen is composed with a fresh
 * view model, and its onDone sets done. One test migrates and checks that the save lands in the
 * native HDD and that the migrated flag is set. The other starts from a broken image, sees the
 * failure, then writes a valid image and retries.
 */
package com.renrivio.haku_x.ui.setup

import android.text.format.Formatter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.testing.TestDisk
import com.renrivio.haku_x.testing.TestDisk.Companion.dir
import com.renrivio.haku_x.testing.TestDisk.Companion.file
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class MigrateScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = RuntimeEnvironment.getApplication()
    private val old = File(app.filesDir, "x1box")
    /**
     * Set only by the screen's onDone, so it shows whether Get started reached the host.
     */
    private var done = false

    /** The previous version's folder: its console files and a disk image with one game's save. */
    private fun layOut(): File {
        old.mkdirs()
        File(old, "mcpx.bin").writeBytes(ByteArray(512))
        File(old, "flash.bin").writeBytes(ByteArray(256 * 1024))
        File(old, "eeprom.bin").writeBytes(ByteArray(256))
        // The caller decides what the image holds, or whether it is valid at all.
        return File(old, "hdd.img")
    }

    private fun image(f: File) {
        // One fixed timestamp is used for every entry, so the image content is the same on every
        // run.
        val t = LocalDateTime.of(2005, 6, 1, 12, 0)
        TestDisk().apply {
            // The save sits at UDATA/4d530064/save1/data.bin, 100 bytes long, which is the layout
            // the native HDD path checked below uses.
            volume(TestDisk.E, true, 1253376,
                dir("UDATA", t, dir("4d530064", t, dir("save1", t, file("data.bin", ByteArray(100), t)))))
        }.qcow2(f)
    }

    private fun show() = rule.setContent { MigrateScreen(onDone = { done = true }, vm = MigrateViewModel(app)) }

    /**
     * Twenty seconds and a substring match, since the migration summaries carry extra text around
     * the checked phrase.
     */
    private fun shown(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun previousInstallIsImportedAndMarkedDone() {
        val img = layOut().also(::image)
        show()
        // The summary comes from scanning the image before migrating. The size shown is the image
        // file's length.
        shown("1 save (games with saves: 1) on a disk image of ${Formatter.formatShortFileSize(app, img.length())}.")
        rule.onNodeWithText("Saves will be re-signed so they keep working.").assertExists()

        rule.onNodeWithText("Migrate").performClick()
        shown("Migration complete.")
        // The re-signer stand-in signs nothing and says so.
        rule.onNodeWithText("0 saves re-signed.").assertExists()
        rule.onNodeWithText("1 save could not be re-signed.").assertExists()
        // The save is copied into the native HDD's Partition1 with its size unchanged.
        assertEquals(100L, File(app.filesDir, "native/hdd/Partition1/UDATA/4d530064/save1/data.bin").length())
        assertTrue(AppPrefs(app).previousMigrated)

        rule.onNodeWithText("Get started").performClick()
        assertTrue(done)
    }

    @Test
    fun brokenImageFailsAndCanBeRetried() {
        val img = layOut()
        // 4096 zeros is not an Xbox disk image, but the screen still reports the file's size.
        img.writeBytes(ByteArray(4096))
        show()
        shown("Disk image of ${Formatter.formatShortFileSize(app, 4096)}")

        rule.onNodeWithText("Migrate").performClick()
        shown("Migration failed: not an Xbox hard disk image")
        assertFalse(AppPrefs(app).previousMigrated)

        // A valid image is written over the same path before the retry, so Try again must read the
        // file anew.
        image(img)
        rule.onNodeWithText("Try again").performClick()
        shown("Migration complete.")
        assertTrue(AppPrefs(app).previousMigrated)
    }
}
