/*
 * Drives SettingsScreen and checks what it writes to AppPrefs, and what RunSettings derives from
 * those prefs for the core. prefs and core are getters, so each read builds fresh objects over the
 * currently stored values. The tests cover the video, language and console clock rows; adding,
 * reordering, replacing and removing games folders together with their persisted URI grants; LAN
 * peers; and the update check against a local HTTP feed.
 */
package com.renrivio.haku_x.ui.settings

import FeedServer
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.renrivio.haku_x.BuildConfig
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.RunSettings
import com.renrivio.haku_x.testing.TestDocs
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.BindException
import java.net.URL
import java.util.GregorianCalendar
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val prefs get() = AppPrefs(rule.activity)
    /**
     * With no game overrides, only the global prefs apply.
     */
    private val core get() = RunSettings(prefs, null)

    private fun open() = rule.setContent {
        SettingsScreen(onBack = {}, onEditControls = {}, onControllers = {}, onHardDisk = {}, onGpuDriver = {}, onMigrate = {})
    }

    // Through the click action rather than a touch: rows sit under the snackbar or beside buttons.
    private fun click(text: String) = rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * With substring set, a test can match a message whose tail varies.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun rowsChangePrefsAndWhatTheCoreIsGiven() {
        // Stored before open(), so the first composition reads it.
        prefs.renderScale = 99
        // The clamp limit comes from the driver helper, not a fixed number.
        val max = GpuDriverHelper.maxRenderScale()
        open()
        // A stored scale above the driver's maximum is shown and run at that maximum.
        rule.onNodeWithText("${max}x").assertExists()
        assertEquals(max, core.renderScale)
        click("Resolution scale")
        // The scale picker lists nothing above the driver's maximum.
        rule.onNodeWithText("${max + 1}x").assertDoesNotExist()
        click("2x")
        click("Aspect ratio")
        click("16:9")
        click("Screen format")
        click("Widescreen")
        // Widescreen and 720p are both chosen inside the Screen format dialog before it closes.
        click("720p")
        click("Console language")
        click("Deutsch")
        assertEquals(listOf(2, "16:9"), listOf(prefs.renderScale, prefs.aspectRatio))
        // The core gets the same scale and ratio, plus a video flag value and a language code
        // derived from Widescreen, 720p and Deutsch.
        assertEquals(listOf(2, "16:9", 0xB0000, 3), listOf(core.renderScale, core.aspectRatio, core.videoFlags(), core.xboxLanguage()))

        // The console clock: a custom date, then a time; the offset from now is stored.
        click("Console clock")
        click("Custom date and time")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2030, 0, 1) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The date dialog's OK posts the time dialog. Idling the main looper lets that dialog
        // appear before it is fetched.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(12, 30) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A local-time calendar, in which month 0 is January.
        val at = GregorianCalendar(2030, 0, 1, 12, 30).timeInMillis
        // The offset is stored in milliseconds from now. Now plus the offset must land within a
        // minute of the chosen moment, which leaves room for the test's own run time.
        assertTrue(abs(System.currentTimeMillis() + prefs.clockOffset!! - at) < 60_000)
    }

    @Test
    fun gamesFoldersAreAddedMovedReplacedAndRemoved() {
        val root = tmp.newFolder("docs")
        // Without grants up front, granted() shows only the permissions the screen itself takes.
        TestDocs.serve(root, grant = false)
        // Tree URIs under the test authority, each backed by a real folder in the served root.
        fun tree(name: String): Uri = DocumentsContract.buildTreeDocumentUri(TestDocs.AUTHORITY, name)
            .also { File(root, name).mkdir() }
        val (a, b, c) = listOf("Games A", "Games B", "Games C").map(::tree)
        val activity = shadowOf(rule.activity)
        fun pick(row: String, folder: Uri) {
            click(row)
            rule.waitForIdle()
            // Taking the started request is needed so the result can be routed back to the
            // screen's launcher.
            val picker = activity.nextStartedActivityForResult
            activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(folder))
            rule.waitForIdle()
        }
        // The set of tree URIs the app holds persisted permission for.
        fun granted() = rule.activity.contentResolver.persistedUriPermissions.map { it.uri }.toSet()
        open()

        pick("Add games folder", a)
        pick("Add games folder", b)
        assertEquals(listOf(a, b), prefs.gamesFolders)
        // Index 1 is the second row, Games B, which moves above Games A.
        rule.onAllNodesWithContentDescription("Move up")[1].performClick()
        assertEquals(listOf(b, a), prefs.gamesFolders)
        // Picking again for a folder replaces it in place and gives up its grant.
        pick("Games A", c)
        assertEquals(listOf(b, c), prefs.gamesFolders)
        // The grant for Games A is released when Games C replaces it.
        assertEquals(setOf(b, c), granted())

        // After the move, index 0 is Games B. Removal waits for the confirmation below.
        rule.onAllNodesWithContentDescription("Remove games folder")[0].performClick()
        click("Remove")
        assertEquals(listOf(c), prefs.gamesFolders)
        assertEquals(setOf(c), granted())
        rule.onNodeWithText("Games B").assertDoesNotExist()
    }

    @Test
    fun lanWithPeersReachesThePrefsTheCoreReads() {
        open()
        click("Network play")
        click("Local network (LAN)")
        click("Fixed peers")
        // The spaces around the entry are trimmed before storing, while the inner ", " separator
        // is kept.
        rule.onNodeWithText("Addresses separated by commas").performTextReplacement(" 192.168.1.20, 192.168.1.21 ")
        click("OK")
        assertEquals(listOf("lan", "192.168.1.20, 192.168.1.21"), listOf(prefs.networkMode, prefs.lanPeers))
    }

    @Test
    fun updateCheckSaysUpToDateOffersANewerReleaseAndFailsWithTheFeedDown() {
        val dir = tmp.newFolder()
        fun release(version: String) =
            File(dir, "release.json").writeText("""{"version": "$version", "notes": "", "apk": "hakuX.apk"}""")
        // The feed URL built into the app fixes the port. The server serves files from dir,
        // including release.json.
        val port = URL(BuildConfig.UPDATE_FEED).port
        // The port is shared with other test runs on this machine: one more try after a busy port.
        val server: HttpServer = try { FeedServer.start(dir, port) } catch (e: BindException) {
            Thread.sleep(3_000); FeedServer.start(dir, port)
        }
        open()
        try {
            // Each check fetches release.json again, so rewriting it between clicks changes the
            // answer.
            release("1.2.0")
            click("Check for updates")
            shown("You have the latest version (1.2.0).")
            release("1.10")
            click("Check for updates")
            shown("1.10")
        } finally {
            server.stop(0)
        }
        // Dismisses the offer. With the server stopped, the next check fails with a message whose
        // detail varies, hence the substring match.
        click("Later")
        click("Check for updates")
        shown("Could not check for updates: ", substring = true)
    }
}
