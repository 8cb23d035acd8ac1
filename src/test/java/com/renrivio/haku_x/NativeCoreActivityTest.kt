/*
 * Each test builds NativeCoreActivity from an intent and checks the file the core writes, one
 * tab-separated line per event with the event's kind first. until pumps the main looper's clock in
 * short steps and sleeps briefly between them, so the core's own thread can catch up; start uses
 * it to wait for a line with the given prefix. Dialogs are read through ShadowAlertDialog's latest
 * dialog. The tests cover the launch arguments, the pause menu, overlay touches, a failed boot,
 * pad chords that save and load a state slot, and cheats that persist per title.
 */
package com.renrivio.haku_x

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.ModChoices
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.overlay.OverlayStore
import com.renrivio.haku_x.testing.TestDiscs
import com.renrivio.haku_x.testing.TestDocs
import com.renrivio.haku_x.testing.TestPads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.time.Duration

/** Games run in NativeCoreActivity on the core stand-in, which records what it is told in files/native/core.txt. */
@RunWith(RobolectricTestRunner::class)
class NativeCoreActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the path is built at each use; the file exists only once the core has written
     * to it.
     */
    private val record get() = File(app.filesDir, "native/core.txt")

    /** The intent LauncherActivity.startCore makes for a game picked in the library (title 4D530064 v1 has cheats in the test assets). */
    private fun gameIntent(): Intent {
        // TemporaryFolder.newFolder throws if the folder already exists, so gameIntent can be
        // called only once per test.
        val root = tmp.newFolder("games")
        File(root, "Game.iso").writeBytes(TestDiscs.xiso(version = 1))
        val uri = TestDocs.doc(TestDocs.serve(root), "Game.iso")
        // The launch is recorded in prefs before the intent is built, just as the library does
        // before it starts the core.
        AppPrefs(app).rememberLaunch(uri, "Game.iso", "Game")
        return Intent(app, NativeCoreActivity::class.java).putExtra("dvdUri", uri.toString()).putExtra("launched_externally", false)
    }

    /**
     * By default waits until some line starts with boot; the fatal and loadstate tests pass other
     * prefixes.
     */
    private fun start(intent: Intent, until: String = "boot"): NativeCoreActivity =
        Robolectric.buildActivity(NativeCoreActivity::class.java, intent).setup().get().also { until { lines().any { it.startsWith(until) } } }

    /**
     * Empty until the core has created the record file.
     */
    private fun lines(): List<String> = if (record.isFile) record.readLines() else emptyList()

    /** Runs the main looper (and its clock) while the core's thread works, until [done]. */
    private fun until(done: () -> Boolean) {
        // 300 rounds of 50 ms looper time is 15 s of fake clock, each with a 10 ms real sleep; on
        // timeout the error includes the record for diagnosis.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out; the core recorded: ${lines()}")
    }

    /**
     * The declared non-null return throws while no dialog exists yet, which is why the boot test
     * polls getLatestAlertDialog directly.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun back(activity: NativeCoreActivity) {
        // A down followed by an up, as a real key press delivers them.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    }

    @Test
    fun coreGetsTheDiscTheHddAndTheSettings() {
        AppPrefs(app).renderScale = 2
        AppPrefs(app).networkMode = "lan"
        AppPrefs(app).lanPeers = "10.0.0.2, 10.0.0.3"
        TestPads.plug(4, "Pad One")
        TestPads.plug(7, "Pad Two")
        start(gameIntent())

        // The first line is args: the kind, then the disc as a file descriptor, the HDD path, then
        // key=value settings.
        val args = lines().first().split('\t')
        assertEquals("args", args[0])
        assertTrue(args[1], args[1].matches(Regex("fd:\\d+")))
        assertEquals(File(app.filesDir, "native/hdd").path, args[2])
        // Membership only, so the order of the settings is not checked; the peers arrive with the
        // space after the comma removed.
        for (a in listOf("scale=2", "net=lan", "lanpeers=10.0.0.2,10.0.0.3", "pads=3")) assertTrue(a, a in args)
    }

    @Test
    fun backOpensTheMenuWhichPausesTheCoreUntilResumed() {
        val activity = start(gameIntent())
        back(activity)
        until { lines().last() == "paused\t1" }
        // The app's theme is light here; the menu's light text needs a dark dialog.
        val light = TypedValue().also { dialog().context.theme.resolveAttribute(android.R.attr.isLightTheme, it, true) }
        assertEquals(0, light.data)

        // The negative button resumes, which the core records as paused 0.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        until { lines().last() == "paused\t0" }
    }

    @Test
    fun overlayAReachesTheCore() {
        val activity = start(gameIntent())
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        // single() fails if the content root holds no OnScreenController or more than one.
        val pad = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<OnScreenController>().single()
        // Defaults computed for the pad's real size give the on-screen centre of A.
        val a = OverlayStore.defaults(pad.width.toFloat(), pad.height.toFloat())[ControlId.A]
        // Only a down event is sent, so A is still held when the record is checked.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, a.cx, a.cy, 0))

        // Button bits 0, analog bit 0 (A) fully pressed.
        until { lines().last().startsWith("overlay\t0\t1\t") }
    }

    @Test
    fun bootWithoutADiscShowsWhyAndOkLeaves() {
        // No dvdUri extra, so the wait is for a line starting with fatal instead of boot.
        val activity = start(Intent(app, NativeCoreActivity::class.java), until = "fatal")
        // Polls the shadow directly because dialog() would throw while none has been shown.
        until { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals(app.getString(R.string.native_boot_failed, "no disc was given"), shadowOf(dialog()).message.toString())

        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { activity.isFinishing }
        assertEquals(LauncherActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun padBackWithWhiteSavesSlotOneAndBackWithBlackLoadsIt() {
        TestPads.plug(4, "Pad")
        val intent = gameIntent()
        val activity = start(intent)
        // Every code goes down before any comes up, so the buttons overlap as a chord.
        fun hold(vararg codes: Int) {
            for (c in codes) activity.dispatchKeyEvent(TestPads.key(4, KeyEvent.ACTION_DOWN, c))
            for (c in codes) activity.dispatchKeyEvent(TestPads.key(4, KeyEvent.ACTION_UP, c))
        }
        // The library's slot store for this game.
        val store = SaveStateStore(app, "4D530064.1", intent.getStringExtra("dvdUri"))
        hold(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_L1)
        // Slot 1's thumbnail exists and the progress dialog has closed once the save has finished.
        until { store.thumb(1).isFile && !dialog().isShowing }
        assertEquals(listOf(1), store.saved())

        hold(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_R1)
        // Loading relaunches through RelaunchActivity rather than loading in place.
        until { shadowOf(activity).peekNextStartedActivity() != null }
        val relaunch = shadowOf(activity).nextStartedActivity
        assertEquals(RelaunchActivity::class.java.name, relaunch.component!!.className)
        // Building RelaunchActivity makes it start the core again; that intent carries the slot's
        // state path.
        val core = shadowOf(Robolectric.buildActivity(RelaunchActivity::class.java, relaunch).setup().get()).nextStartedActivity
        assertEquals(store.state(1).path, core.getStringExtra("loadstate"))
        // A fresh core from that intent must record loadstate with the same path.
        start(core, until = "loadstate\t" + store.state(1).path)
    }

    @Test
    fun cheatsToggledInTheMenuReachTheCoreAndAreRemembered() {
        val activity = start(gameIntent())
        back(activity)
        // The cheats entry is located by its label, so the order of the menu items does not
        // matter.
        shadowOf(dialog()).clickOnItem(shadowOf(dialog()).items.indexOf(app.getString(R.string.overlay_menu_cheats)))
        // Waits until the list holds exactly these two names, in this order.
        until { shadowOf(dialog()).items.contentEquals(arrayOf("Infinite health", "Unlock all")) }
        // Both start off; the second is the one a misnumbered manifest loses.
        shadowOf(dialog()).clickOnItem(1)

        // Item 1, Unlock all, switched on.
        until { lines().last() == "cheat\t1\t1" }
        // The choice is stored per title id and version, so it survives the session.
        assertTrue(ModChoices(app, "4D530064.1").cheat("Unlock all"))
    }
}
