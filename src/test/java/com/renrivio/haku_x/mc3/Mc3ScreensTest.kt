package com.renrivio.haku_x.mc3

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.testing.TestDiscs.xiso
import com.renrivio.haku_x.testing.TestDocs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Mc3ScreensTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val launched = mutableListOf<Game>()
    // Replacing it builds the screen anew, as a restart of the app does.
    private var vm by mutableStateOf<Mc3ViewModel?>(null)

    private fun home() {
        vm = Mc3ViewModel(app)
        rule.setContent {
            key(vm) {
                Mc3Effects(vm!!) { launched += it; null }
                Mc3MainScreen(vm!!, autoStartShortcut = false, onSettings = {}, onExit = {})
            }
        }
    }

    /** Runs the main looper until [done]; the view model's disk work runs on threads of its own meanwhile. */
    private fun until(done: () -> Boolean) {
        repeat(1_000) { if (done()) return; rule.waitForIdle(); Thread.sleep(20) }
        fail("timed out: ${vm?.state?.value}")
    }

    private fun games(vararg discs: Pair<String, String>) = tmp.newFolder("games").also { root ->
        discs.forEach { (name, title) -> File(root, name).writeBytes(xiso(title)) }
    }

    @Test
    fun playWithNoFolderAsksForOneThenHandsTheMatchingDiscOverAfterTheIntroAndKeepsTheFolder() {
        val tree = TestDocs.serve(games("Disc1.iso" to "Max Payne 2", "Disc2.iso" to "Halo"), grant = false)
        home()
        rule.onNodeWithText("Play").performClick()
        rule.waitForIdle()
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.action)

        shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(tree))
        until { vm!!.state.value.stage == Mc3Stage.LOADING }
        rule.onNodeWithText("Checking the disc").assertExists()
        assertTrue(launched.isEmpty())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        until { launched.isNotEmpty() }
        assertEquals("Disc1.iso", launched.single().relativePath)

        vm = Mc3ViewModel(app)
        rule.onNodeWithText("games").assertExists()
        rule.onNodeWithText("Play").performClick()
        until { launched.size == 2 }
        assertEquals(listOf(tree), AppPrefs(app).gamesFolders)
        assertNull(shadowOf(rule.activity).nextStartedActivityForResult)
    }

    @Test
    fun aDiscThatDoesNotMatchShowsTheErrorCardWithTheTitlesFound() {
        AppPrefs(app).gamesFolders = listOf(TestDocs.serve(games("A.iso" to "Halo", "B.iso" to "Fable")))
        home()
        rule.onNodeWithText("Play").performClick()
        until { vm!!.state.value.error != null }
        rule.onNodeWithText("Discs in the folder: Halo, Fable", substring = true).assertExists()
        rule.onNodeWithText("Try again").assertExists()
        assertTrue(launched.isEmpty())
    }

    @Test
    fun musicTurnedOffStaysOffAndTheLibraryRowOpensTheLibrary() {
        var library = 0
        vm = Mc3ViewModel(app)
        rule.setContent { key(vm) { Mc3SettingsScreen(vm!!, {}, {}, {}, {}, onLibrary = { library++ }) } }
        rule.onNodeWithText("Menu music").performScrollTo().performClick()
        rule.onNodeWithText("Game library").performScrollTo().performClick()
        assertEquals(1, library)

        vm = Mc3ViewModel(app)
        rule.onNodeWithText("Menu music").performScrollTo().assertIsOff()
        assertFalse(AppPrefs(app).mc3Music)
    }
}
