/*
 * Each test starts LauncherActivity under Robolectric, usually from the package's launch intent,
 * and drives its Compose UI through an empty compose rule that attaches to whatever activity the
 * scenario launches. shown waits for text to appear and is the synchronisation point before each
 * click or assertion. The tests cover the home screen, navigation down to the hard disk screen,
 * the migration screen that appears when an earlier install's files exist, an external disc intent
 * that starts NativeCoreActivity straight away, and the Play path, which polls until the core's
 * intent appears.
 */
package com.renrivio.haku_x

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.testing.TestDiscs
import com.renrivio.haku_x.testing.TestDocs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The app started as Android starts it: LauncherActivity from the launcher intent. */
@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    /**
     * Gives each test its own folders for game roots and disc images, removed after the test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Empty, because ActivityScenario launches the activity; the rule only finds its Compose
     * content.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the intent is fetched fresh at each use; !! fails the test if the manifest
     * declares no launcher entry.
     */
    private val launcher get() = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    @Before
    fun ownApplicationForViewModels() {
        // The view-model factory keeps the first Application it saw in a static; on a device there is
        // one per process, here one per test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }

    /**
     * Waits up to 20,000 ms for at least one node with exactly this text; onAllNodes is used so
     * that text shown twice does not fail the wait.
     */
    private fun shown(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startOpensTheMc3Home() {
        ActivityScenario.launch<LauncherActivity>(launcher).use {
            // Waiting for Play confirms the home screen has composed before the other checks.
            shown("Play")
            rule.onNodeWithText("Settings").assertExists()
            // HakuXApplication started this session's logs.
            assertTrue(File(app.filesDir, "logs/current/session.txt").isFile)
        }
    }

    @Test
    fun theLibraryAndTheScreensBehindItAreReachedFromTheHome() {
        ActivityScenario.launch<LauncherActivity>(launcher).use {
            shown("Settings")
            rule.onNodeWithText("Settings").performClick()
            shown("Game library")
            // performScrollTo brings the entry into view first, since it may sit below the visible
            // part of a scrolling list.
            rule.onNodeWithText("Game library").performScrollTo().performClick()
            shown("Choose folder")
            rule.onNodeWithText("Choose folder").performClick()
            shown("Hard disk")
            rule.onNodeWithText("Hard disk").performScrollTo().performClick()
            shown("Space used")
        }
    }

    @Test
    fun aPreviousInstallOpensTheMigrationFirst() {
        // The old install's folder and a 4096-byte disk image exist before launch, so the launcher
        // sees them at start.
        File(app.filesDir, "x1box").mkdirs()
        File(app.filesDir, "x1box/hdd.img").writeBytes(ByteArray(4096))
        ActivityScenario.launch<LauncherActivity>(launcher).use { shown("Move from the previous version") }
    }

    @Test
    fun anExternalDiscStartsTheCoreAtOnceWithAReadableFolder() {
        // A games folder is configured, while the disc itself lies outside it in the temporary
        // root.
        AppPrefs(app).gamesFolders = listOf(TestDocs.serve(tmp.newFolder("games")))
        val disc = tmp.newFile("Other.iso").apply { writeBytes(TestDiscs.xiso()) }

        // setup runs create, start and resume synchronously, so any activity started during launch
        // is already recorded when it returns.
        val activity = Robolectric.buildActivity(LauncherActivity::class.java,
            Intent(app, LauncherActivity::class.java).putExtra("rom_path", disc.path)).setup().get()

        // nextStartedActivity removes the intent it returns from the shadow's queue.
        val core = shadowOf(activity).nextStartedActivity
        assertEquals(NativeCoreActivity::class.java.name, core.component!!.className)
        assertTrue(core.getBooleanExtra("launched_externally", false))
        assertEquals(android.net.Uri.fromFile(disc).toString(), core.getStringExtra("dvdUri"))
        // The launcher finishes itself once it has handed the disc to the core.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun playHandsTheGameToTheCoreSkippingADonePrebuild() {
        val root = tmp.newFolder("games")
        File(root, "MP2.iso").writeBytes(TestDiscs.xiso("Max Payne 2"))
        // With the prebuild marked done, the core intent is expected to carry skip_prebuild=true.
        AppPrefs(app).apply { gamesFolders = listOf(TestDocs.serve(root)); mc3PrebuildDone = true }

        ActivityScenario.launch<LauncherActivity>(launcher).use { scenario ->
            shown("Play")
            rule.onNodeWithText("Play").performClick()
            var core: Intent? = null
            // Up to 600 rounds of 200 ms looper time, about 120 s of fake clock in all; after the
            // core intent shows up, the remaining rounds do nothing.
            repeat(600) {
                if (core == null) {
                    // The intro plays on the main looper's clock while the disc is read on other threads.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                    rule.waitForIdle()
                    // onActivity runs on the main thread, and the intent it takes is consumed, so
                    // it is read once.
                    scenario.onActivity { core = shadowOf(it).nextStartedActivity; }
                    Thread.sleep(10)
                }
            }
            // If no core was ever started, core!! throws here and fails the test.
            assertEquals(NativeCoreActivity::class.java.name, core!!.component!!.className)
            assertTrue(core!!.getBooleanExtra("skip_prebuild", false))
            assertTrue(core!!.getStringExtra("dvdUri")!!.endsWith("MP2.iso"))
        }
    }
}
