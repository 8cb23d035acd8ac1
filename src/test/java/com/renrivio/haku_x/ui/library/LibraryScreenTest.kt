/*
 * Tests the library screen against a served games folder holding a plain XISO, a full dump of
 * another game and an .iso file that holds no disc. show() stores the folder in AppPrefs, builds a
 * LibraryViewModel and composes LibraryScreen. Once settingsOf is set, it composes
 * GameSettingsScreen instead, as the app's navigation does. Each screen callback appends to
 * events: the launched Game, "settings", a game/store-folder/slot list for savestates, or a
 * game-info pair for mods. The tests assert on that list and on the view model state: listing and
 * filtering, the no-folder prompt, per-game overrides, savestate handoff and full-dump conversion.
 */
package com.renrivio.haku_x.ui.library

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.RunSettings
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.testing.TestDiscs
import com.renrivio.haku_x.testing.TestDocs
import com.renrivio.haku_x.ui.settings.GameSettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so each use reads the application of the activity that the rule has already
     * launched.
     */
    private val app get() = rule.activity.application
    private lateinit var vm: LibraryViewModel
    /**
     * The callbacks fill this in order. Tests call single() where exactly one callback must have
     * fired.
     */
    private val events = mutableListOf<Any>()
    /**
     * This is Compose state, so setting it from the game-settings callback recomposes setContent
     * into the settings screen.
     */
    private var settingsOf by mutableStateOf<String?>(null)

    /** A games folder: an XISO with mods in the test assets, a full dump of another game, a file that is no disc. */
    private fun folder(): File = tmp.newFolder("games").also { root ->
        File(root, "Sub").mkdirs()
        // Title id 0x4D530064 with 1 matches the game key 4D530064.1 that the override, mods and
        // savestate tests use.
        File(root, "Sub/blue.iso").writeBytes(TestDiscs.xiso("Blue Game", 0x4D530064, 1))
        TestDiscs.fullDump(File(root, "Dump.iso"), TestDiscs.xiso("Red Game", 0x4D530070, 1))
        // 128 KiB of zeros under an .iso name. The list shows it by its file name, "notes", since
        // no disc title is read from it.
        File(root, "notes.iso").writeBytes(ByteArray(0x20000))
    }

    private fun show(root: File?) {
        // A null root stores an empty folder list, which gives the no-folder state.
        AppPrefs(app).gamesFolders = listOfNotNull(root?.let { TestDocs.serve(it) })
        // Made here rather than by viewModel(): androidx keeps its view model factory, with the first
        // test's Application, across the tests of a Robolectric sandbox.
        vm = LibraryViewModel(app)
        rule.setContent {
            // As the app's navigation does: the game's key picks its settings.
            settingsOf?.let { GameSettingsScreen(gameKey = it, title = "", onBack = {}) } ?: LibraryScreen(
                onLaunch = { events += it },
                onOpenSettings = { events += "settings" },
                onGameSettings = { g, info -> settingsOf = GameOverrides.gameKey(info?.titleId ?: 0, info?.version ?: 0, g.relativePath) },
                onLoadState = { g, store, slot -> events.add(listOf(g, store.dir.name, slot)) },
                onMods = { g, info -> events += g to info!! },
                vm = vm,
            )
        }
    }

    private fun shown(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Runs the main looper until [done]: the view model's refresh resumes there after its disk work. */
    private fun until(done: () -> Boolean) {
        // At most 1500 rounds of idling plus 20 ms, so at least 30 seconds. On timeout the message
        // carries the last state to show where it stalled.
        repeat(1_500) { if (done()) return; rule.waitForIdle(); Thread.sleep(20) }
        throw AssertionError("timed out: ${vm.state.value}")
    }

    /**
     * A long press opens the game's menu.
     */
    private fun menu(title: String) = rule.onNodeWithText(title).performTouchInput { longClick() }

    @Test
    fun listsTheFolderWithDiscTitlesAfterReadingEachDiscAndFilters() {
        show(folder())
        shown("Blue Game")
        rule.onNodeWithText("Red Game").assertExists()
        rule.onNodeWithText("notes").assertExists()
        // All three were read, one by one, none being cached yet.
        assertEquals(3 to 3, vm.state.value.read to vm.state.value.toRead)

        // The filter is the screen's one text field. Matching "blu" leaves only Blue Game.
        rule.onNode(hasSetTextAction()).performTextInput("blu")
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Red Game").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Blue Game").performClick()
        // The launch callback gets the Game, whose path is relative to the folder root.
        assertEquals("Sub/blue.iso", (events.single() as Game).relativePath)
    }

    @Test
    fun withoutAFolderItSaysSoAndLeadsToSettings() {
        show(null)
        shown("No games folder chosen yet. Pick the folder that holds your Xbox disc images.")
        rule.onNodeWithText("Choose folder").performClick()
        assertEquals(listOf<Any>("settings"), events)
    }

    @Test
    fun menuOpensGameSettingsWhoseOverrideTheGameRunsWith() {
        show(folder())
        shown("Blue Game")
        menu("Blue Game")
        shown("Game settings")
        // The test assets ship mods for this release; it is no full dump, and has no savestates.
        rule.onNodeWithText("Mods and cheats").assertExists()
        assertTrue(rule.onAllNodesWithText("Convert to XISO").fetchSemanticsNodes().isEmpty())
        assertTrue(rule.onAllNodesWithText("Load savestate").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Game settings").performClick()
        rule.onNodeWithText("Aspect ratio").performClick()
        rule.onNodeWithText("16:9").performClick()
        rule.onNodeWithText("This game: 16:9").assertExists()
        // The key that opened the settings screen is the one the override is stored under.
        assertEquals("4D530064.1", settingsOf)
        // RunSettings merges the global prefs with this game's overrides. The game runs at 16:9
        // while the global value stays "auto".
        assertEquals("16:9" to "auto", RunSettings(AppPrefs(app), GameOverrides(app, "4D530064.1")).aspectRatio to AppPrefs(app).aspectRatio)
    }

    @Test
    fun loadingAStateHandsTheSlotToTheHost() {
        // A state and thumbnail in slot 3 are written for the same key before the screen opens, so
        // the menu offers Load savestate.
        val store = SaveStateStore(app, "4D530064.1", null)
        store.prepare()
        store.state(3).writeBytes(ByteArray(8))
        store.thumb(3).writeBytes(ByteArray(8))
        show(folder())
        shown("Blue Game")
        menu("Blue Game")
        shown("Load savestate")
        rule.onNodeWithText("Load savestate").performClick()
        // The slot row is labelled with the thumbnail's modification time in medium date and short
        // time form, so the test formats it the same way.
        val date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(store.thumb(3).lastModified()))
        shown(date)
        rule.onNodeWithText(date).performClick()
        // The host receives the game, the store folder's name (the game key) and the slot number.
        assertEquals(listOf("Blue Game", "4D530064.1", 3), (events.single() as List<*>).let { listOf((it[0] as Game).title, it[1], it[2]) })
    }

    @Test
    fun fullDumpConvertedFromTheMenuEndsDoneAndTheListShowsTheXiso() {
        val root = folder()
        show(root)
        shown("Red Game")
        menu("Red Game")
        shown("Convert to XISO")
        rule.onNodeWithText("Convert to XISO").performClick()
        rule.onNodeWithText("Convert").performClick()
        shown("Conversion finished")
        assertEquals(Conversion.Phase.DONE, vm.state.value.conversion?.phase)
        rule.onNodeWithText("Close").performClick()
        // Closing the dialog clears the conversion and reloads the list. until() keeps the main
        // looper running because the refresh resumes there.
        until { !vm.state.value.loading && vm.state.value.conversion == null }
        // The source dump is moved into Original ISOs, and the converted Dump.xiso.iso takes its
        // place in the list.
        assertTrue(File(root, "Original ISOs/Dump.iso").isFile)
        // Sorted by title, and the converted file still lists as Red Game.
        assertEquals(listOf("Blue Game", "notes", "Red Game"), vm.state.value.visibleGames.map { it.title })
        assertTrue(vm.state.value.visibleGames.any { it.relativePath == "Dump.xiso.iso" })
    }
}
