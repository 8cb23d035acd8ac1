/*
 * Runs the native emulation core inside an SDL activity and builds everything the player sees and
 * touches around it. onCreate opens the disc, lets SDLActivity start the core, which reads the
 * command line from getArguments, and then adds the touch controller, stats text, shader-build
 * line and any held frame over the SDL surface. Main-thread Handler runnables poll the core for
 * stats, fatal errors, relaunch or quit requests, debug save/load requests and rumble; onResume
 * starts them and onPause and onDestroy remove them. The core's pause follows activityPaused plus
 * a count of open menu dialogs. Every restart starts RelaunchActivity in a fresh task, then
 * finishes and kills this process, once only.
 */
package com.renrivio.haku_x

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.hardware.input.InputManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.util.TypedValue
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedDispatcher

import androidx.documentfile.provider.DocumentFile

import com.renrivio.haku_x.OnScreenController.Button
import com.renrivio.haku_x.OnScreenController.ControllerListener
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.CheatInfo
import com.renrivio.haku_x.data.Controllers
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.data.Logs
import com.renrivio.haku_x.data.ModCatalog
import com.renrivio.haku_x.data.ModChoices
import com.renrivio.haku_x.data.ModRun
import com.renrivio.haku_x.data.Network
import com.renrivio.haku_x.data.PlayerSlot
import com.renrivio.haku_x.data.RunSettings
import com.renrivio.haku_x.data.XboxDisc
import com.renrivio.haku_x.input.PadRouter
import com.renrivio.haku_x.overlay.BloodDrawable
import com.renrivio.haku_x.overlay.OverlayEditorBar
import com.renrivio.haku_x.ui.theme.AppTheme

import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import java.util.TimeZone

import org.libsdl.app.SDLActivity

/**
 * The emulation Activity: hosts the SDL surface of the native core, the
 * touch overlay, pad routing and the in-game menu.
 */
class NativeCoreActivity : SDLActivity(),
    InputManager.InputDeviceListener {

    /**
     * Created once in setupOnScreenController and added to mLayout; the menu, editor and
     * visibility code all reach it with ?. so they do nothing if it was never attached.
     */
    private var onScreenController: OnScreenController? = null
    /**
     * The user's explicit show/hide choice from the menu; null means the chrome follows whether a
     * physical pad is connected, so hot-plugging a pad changes it only until the user makes a
     * choice.
     */
    private var controlsShown: Boolean? = null

    /** The last frame of the previous run, shown until the new core draws. */
    private var heldView: ImageView? = null

    /** Loading screen shown while a savestate restart boots. */
    private var loadingDialog: LoadingDialog? = null
    /**
     * Either "fd:<n>" from openDisc or an empty string when there is no URI or the open fails; it
     * is always the first argument handed to the core.
     */
    private var discArg = ""
    /**
     * Null when no URI was given or it was blank; gameKey, modsArg and gameOverrides then fall
     * back to a zero key, no mods and no overrides.
     */
    private var discUri: Uri? = null
    /**
     * Bitmask of ports that have a pad, bit 0 for player 1; it starts at 1, is recomputed at boot
     * in getArguments, and syncPads only calls the core when the mask differs from this value.
     */
    private var plugged = 1
    /**
     * Set on the first relaunch request so that a later poll during the frame copy cannot start a
     * second copy; relaunchStarted separately guards the actual restart.
     */
    private var relaunching = false
    /**
     * The game key together with the disc URI it was computed for; a different URI forces a
     * recompute.
     */
    private var gameKeyMemo: Pair<Uri?, String>? = null

    /**
     * Main-looper handler: every polling runnable and PixelCopy callback here runs on the UI
     * thread, so they read and write these fields in sequence.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null until onCreate builds it; every use goes through ?. or an early return.
     */
    private var router: PadRouter? = null

    /** When the held frame / loading screen went up. */
    private var heldSince = 0L

    /** When the current stats read was first wanted; the pacer uses it to
     * bound how long the read may wait. */
    private var linesWantedSince = 0L
    /**
     * The pacer reads the core's GPU busy time and gap through these two lambdas; both the stats
     * read in fpsRunnable and the controller's drawing (through setDrawGate) ask it for permission
     * first.
     */
    private val overlayPacer = OverlayPacer(
        { nativeGpuBusyMs() },
        { nativeGpuGap() },
    )

    /**
     * The FPS chip, always created; its visibility follows the show_fps preference in onResume.
     */
    private var fpsView: TextView? = null

    /**
     * Recomputed on each onResume; hitchView only exists in debug builds, so in release this flag
     * stays false and the view stays null.
     */
    private var hitchesOn = false
    private var hitchView: TextView? = null
    /**
     * Read from preferences on each onResume; fpsRunnable only writes the FPS text while it is
     * true.
     */
    private var fpsOn = false

    // Menu palette.
    private val MENU_ICE = 0xFFDCE8F0.toInt()
    /**
     * Used as the glow colour behind dialog titles.
     */
    private val MENU_STEEL = 0xFF5F8FB0.toInt()
    /**
     * Colour of the positive and negative buttons on every menu dialog.
     */
    private val MENU_AMBER = 0xFFE0A030.toInt()

    /** Forwards the core's rumble requests to the pads. */
    private val rumbleRunnable = object : Runnable {
        // Reschedules itself every RUMBLE_INTERVAL_MS until onPause or onDestroy removes it; the
        // router asks the core for each player's rumble through the callback given to it in
        // onCreate.
        override fun run() {
            router?.pollRumble()
            handler.postDelayed(this, RUMBLE_INTERVAL_MS)
        }
    }

    /**
     * Posted only in debug builds (see onResume). The core hands over requests as "op:slot"
     * strings, each taken once.
     */
    private val stateRequestRunnable = object : Runnable {
        override fun run() {
            val req = nativeTakeStateRequest()
            if (req != null) {
                // For "save:3", op is "save" and slot 3; for "load:11" the slot is out of range
                // and the request is dropped; a string without a colon gives substringAfter the
                // whole string, which then rarely parses as a slot and never matches an op.
                val op = req.substringBefore(':')
                val slot = req.substringAfter(':').toIntOrNull()
                // Slots 1 to 10 only, and only while the core says states are available; a load of
                // a slot with no file is ignored. The request is consumed either way.
                if (slot != null && slot in 1..10 && nativeStatesAvailable()) {
                    when (op) {
                        "save" -> saveStates.save(slot)
                        "load" -> if (saveStates.state(slot).exists()) saveStates.load(slot)
                    }
                }
            }
            // Reschedules even after a rejected or empty request, so polling continues every
            // STATE_POLL_MS until onPause.
            handler.postDelayed(this, STATE_POLL_MS)
        }
    }

    /**
     * Watches the core for a fatal error, a relaunch into another XBE, the
     * title quitting, or a console on the network with this one's identity.
     * A fatal error is shown once and ends the game.
     */
    private val fatalRunnable = object : Runnable {
        // Each pass handles at most one event, in order: fatal error, relaunch, quit, then a twin
        // console; only the last path reschedules.
        override fun run() {
            val msg = nativeGetFatal()
            // fatalShown keeps a second message from showing a second dialog.
            if (msg != null && !fatalShown) {
                fatalShown = true
                val kind = nativeGetFatalKind()
                // The driver kind and GpuDriverHelper.isMali() together pick one of two message
                // variants for driver and GPU-lost failures.
                val gpu = kind == FATAL_DRIVER
                val mali = GpuDriverHelper.isMali()
                // Each kind of failure gets its own title and explanation.
                AlertDialog.Builder(this@NativeCoreActivity)
                    .setTitle(
                        when (kind) {
                            // Kinds 1, 3, 4 and 5 get their own titles; any other value, such as 0
                            // or 2, falls to the incompatible title.
                            FATAL_DRIVER -> R.string.native_fatal_title
                            FATAL_STATE -> R.string.state_load_failed_title
                            FATAL_GPU_LOST -> R.string.native_gpu_lost_title
                            FATAL_BOOT -> R.string.native_boot_failed_title
                            else -> R.string.native_incompatible_title
                        },
                    )
                    .setMessage(
                        when {
                            // Order matters: a driver failure always takes one of the two driver
                            // texts, a savestate failure shows the core's message as is, a boot
                            // failure embeds it in a template, and everything else shows the
                            // generic incompatible text.
                            gpu && mali -> getString(R.string.native_fatal_gpu_mali)
                            gpu -> getString(R.string.native_fatal_gpu_system)
                            kind == FATAL_STATE -> msg
                            kind == FATAL_GPU_LOST && mali -> getString(R.string.native_gpu_lost_mali)
                            kind == FATAL_GPU_LOST -> getString(R.string.native_gpu_lost_system)
                            kind == FATAL_BOOT -> getString(R.string.native_boot_failed, msg)
                            else -> getString(R.string.native_incompatible)
                        },
                    )
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok) { _, _ -> exitGame() }
                    .show()
                // Returns without reposting, so polling stops once the dialog is up; onResume also
                // skips reposting while fatalShown is set. The only way out is OK, which exits the
                // game.
                return
            }
            // A relaunch is checked before a quit, so it never ends in the frontend.
            if (nativeGetRelaunch()) {
                // relaunchCore ends in killing this process, so the poll is not rescheduled.
                relaunchCore()
                return
            }
            // The title asked to leave: close the game the same way the menu does.
            if (nativeGetQuit()) {
                // Same path as the menu's exit: back to the launcher or to the app that started
                // the game, then the process is killed.
                Log.i(TAG, "the title left: closing the game")
                exitGame()
                return
            }
            // The core returns the other console's address once; showTwinConsole itself shows at
            // most one dialog per instance.
            nativeTakeTwinConsole()?.let { showTwinConsole(it) }
            handler.postDelayed(this, STATE_POLL_MS)
        }
    }
    /**
     * Set before the fatal dialog is built; also read by onResume to decide whether to restart the
     * fatal poll.
     */
    private var fatalShown = false
    /**
     * Keeps the twin-console dialog to one per run even if the core reports more addresses.
     */
    private var twinShown = false

    /**
     * Set by onPause and cleared by onResume; one of the two inputs to syncPause.
     */
    private var activityPaused = false
    /**
     * The last value sent to the core; null means nothing was sent yet, so the first syncPause
     * always calls nativeSetPaused.
     */
    private var nativePaused: Boolean? = null
    /**
     * Shared by restartInto, restartGame and startRelaunch: whichever runs first starts
     * RelaunchActivity, and any later call returns at once.
     */
    private var relaunchStarted = false

    /**
     * Non-null while the overlay editor is open; it blocks the menu and stops pad input from
     * reaching the game.
     */
    private var editorBar: View? = null
    /**
     * SDLActivity loads these libraries by name, SDL3 before the core library.
     */
    override fun getLibraries(): Array<String> = arrayOf("SDL3", "hakuxcore")

    /**
     * Wraps the base context with Lang.wrap before the activity uses it, so every resource and
     * string lookup here goes through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    /**
     * Order matters: theme first, then the disc, because SDL reads getArguments during
     * super.onCreate and discArg must be ready by then; the overlays are added after super, to the
     * layout SDL has built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before anything is drawn.
        if (AppTheme.isDark(this)) setTheme(R.style.Theme_HakuX_Game_Dark)
        // Open the disc before super.onCreate so getArguments() has its path.
        discArg = openDisc()
        // The start reason checks the relaunch flag before the loadstate extra, so an intent that
        // carries both is logged as a relaunch.
        Logs.startGame(
            this,
            gameName(),
            when {
                intent.getBooleanExtra(EXTRA_RELAUNCH, false) -> "relaunched into another XBE"
                intent.hasExtra(EXTRA_LOADSTATE) -> "loading a savestate"
                else -> "started"
            },
        )
        // The setup calls below add views to mLayout with ?., so each one does nothing if the
        // layout is null.
        super.onCreate(savedInstanceState)
        // LAN play needs multicast packets to reach the app.
        if (AppPrefs(this).networkMode == "lan") multicastLock = Network.multicastLock(this)
        // Views are stacked in the order they are added: controller, then the FPS and hitch text,
        // then the shader-build line on top.
        setupOnScreenController()
        setupFpsOverlay()
        setupShaderBuildLine()
        // Only a relaunch or a savestate restart shows a held frame; the restore path passed on is
        // non-null only for a savestate, which also brings up the loading screen.
        if (intent.getBooleanExtra(EXTRA_RELAUNCH, false) || intent.hasExtra(EXTRA_LOADSTATE)) {
            showHeldFrame(intent.getStringExtra(EXTRA_LOADSTATE))
        }
        // The first callback sends a player's pad state to the core; the second reads that
        // player's rumble. reassign() runs right away so ports are filled before the first input
        // arrives.
        router = PadRouter(
            this,
            { dev, out -> nativeSetPad(dev, out.buttons, out.packedAnalog(), out.lx, out.ly, out.rx, out.ry) },
            { dev -> nativeGetRumble(dev) },
        ).also { it.reassign() }
        (getSystemService(Context.INPUT_SERVICE) as InputManager).registerInputDeviceListener(this, null)
        // On API 33+ back gestures arrive through the dispatcher; route them to the menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered only on API 33 and later; older versions reach onBack through
            // onBackPressed.
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) { onBack() }
        }
    }

    /**
     * The core's pause state, set (not toggled) from one place: paused while
     * the activity is paused or any menu dialog is open.
     */
    private var menuDialogs = 0
    /**
     * Sets the core's pause state and never toggles it. Example: the activity resumes with one
     * menu dialog still open, so want stays true and nothing is sent; when that dialog closes, the
     * count drops to 0, want becomes false, and the core gets exactly one call.
     */
    private fun syncPause() {
        val want = activityPaused || menuDialogs > 0
        if (nativePaused == want) return
        nativePaused = want
        nativeSetPaused(want)
    }

    // ── In-game menu ─────────────────────────────────────────────────────

    private fun showMenu() {
        // No menu while the overlay editor is open.
        if (editorBar != null) return
        // Same default as updateControllerVisibility: shown unless a physical pad is connected.
        val shown = controlsShown ?: !hasGamepad()
        // Label and action pairs; the list position is the index the dialog passes back in
        // setItems, so labels and actions must stay paired.
        val items = mutableListOf<Pair<String, () -> Unit>>(
            getString(R.string.overlay_menu_edit) to ::editControls,
            getString(if (shown) R.string.overlay_menu_hide else R.string.overlay_menu_show) to {
                // Writes an explicit choice, so from then on hot-plugging a pad no longer changes
                // whether the chrome is shown.
                controlsShown = !shown
                updateControllerVisibility()
            },
            getString(R.string.overlay_menu_controllers) to ::showPlayers,
            getString(R.string.overlay_menu_look) to ::showLookSensitivity,
            getString(
                if (AppPrefs(this).floatingMove) R.string.overlay_menu_float_on else R.string.overlay_menu_float_off,
            ) to {
                // Flips the stored preference, applies it to the overlay at once and confirms with
                // a toast.
                val prefs = AppPrefs(this)
                prefs.floatingMove = !prefs.floatingMove
                onScreenController?.setFloatingMove(prefs.floatingMove)
                Toast.makeText(
                    this,
                    getString(if (prefs.floatingMove) R.string.float_enabled else R.string.float_disabled),
                    Toast.LENGTH_SHORT,
                ).show()
            },
        )
        // Cheats are offered when this run has any (modsArg() fills runCheats).
        if (runCheats.isNotEmpty()) items.add(getString(R.string.overlay_menu_cheats) to ::showCheats)
        // Exit is always last; the label says whether it returns to the calling app or to this
        // app's launcher.
        items.add(
            getString(if (launchedExternally) R.string.overlay_menu_exit_frontend else R.string.overlay_menu_exit)
                to ::exitGame,
        )
        // Resume has no listener: closing the dialog is enough, because the dismiss listener in
        // showMenuDialog lifts the pause.
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.overlay_menu_title)
            .setItems(items.map { it.first }.toTypedArray()) { _, which -> items[which].second() }
            .setNegativeButton(R.string.overlay_menu_resume, null)
        showMenuDialog(builder)
    }

    /** Shows a menu dialog styled like the rest of the menu; the game stays
     * paused while it is open. */
    private fun showMenuDialog(b: AlertDialog.Builder): AlertDialog {
        // Counted before show so the core is paused before the dialog appears. When a menu item
        // opens another dialog, the list click runs the action before the first dialog is
        // dismissed, so the count goes 1, 2, then 1 and never reaches 0 between them, and the game
        // stays paused.
        menuDialogs++
        syncPause()
        b.setOnDismissListener {
            menuDialogs--
            syncPause()
            // Dialogs can bring the system bars back, so they are hidden again each time one
            // closes.
            hideSystemBars()
        }
        val dialog = b.show()
        // Buttons are styled after show(), because getButton returns null before the dialog is
        // created; a dialog without one of the buttons is skipped.
        for (which in intArrayOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)) {
            dialog.getButton(which)?.apply {
                setAllCaps(true)
                letterSpacing = 0.12f
                typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
                setTextColor(MENU_AMBER)
            }
        }
        styleMenuText(dialog)
        // The decor's own background is kept as the bottom layer with BloodDrawable drawn over it;
        // a decor with no background is left alone.
        dialog.window?.decorView?.let { decor ->
            decor.background?.let { bg ->
                decor.background = LayerDrawable(arrayOf<Drawable>(bg, BloodDrawable()))
            }
        }
        return dialog
    }

    /**
     * Applies the menu's type and colours to the title, message and list rows of a dialog that is
     * already showing.
     */
    private fun styleMenuText(dialog: AlertDialog) {
        val density = resources.displayMetrics.density
        val typewriter = Typeface.MONOSPACE
        // The title view is looked up by its resource name in the android package; if that lookup
        // finds nothing, the title keeps its default style.
        dialog.findViewById<TextView>(resources.getIdentifier("alertTitle", "id", "android"))?.apply {
            typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)
            setAllCaps(true)
            letterSpacing = 0.14f
            setTextColor(MENU_ICE)
            setShadowLayer(10f * density, 0f, 0f, MENU_STEEL)
        }
        dialog.findViewById<TextView>(android.R.id.message)?.typeface = typewriter
        // Only list dialogs have a listView; the selector is a translucent version of the steel
        // colour.
        dialog.listView?.let { list ->
            list.selector = ColorDrawable(0x335F8FB0)
            fun style(v: View) {
                if (v is TextView) {
                    v.typeface = typewriter
                    v.letterSpacing = 0.03f
                    v.setTextColor(MENU_ICE)
                }
            }
            // Styles the rows already laid out; the listener below catches rows added later, for
            // example while scrolling.
            for (i in 0 until list.childCount) style(list.getChildAt(i))
            // Rows are created lazily; style them as they are added.
            list.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View?, child: View?) {
                    child?.let { style(it) }
                }

                override fun onChildViewRemoved(parent: View?, child: View?) {}
            })
        }
    }

    /**
     * One line per port 0 to 3, each showing the configured mode and the device the router has
     * actually placed there. Does nothing before the router exists.
     */
    private fun showPlayers() {
        val r = router ?: return
        val config = Controllers.load(this)
        val connected = Controllers.connected()
        val byId = connected.associateBy { it.id }
        // What each player slot is set to, and which device the router has put there right now.
        val labels = (0 until 4).map { p ->
            val slot = config.slots[p]
            // assignment maps device id to port, so the device on port p is found by value; if
            // that device is no longer in the connected list, actual is null.
            val actual = r.assignment.entries.find { it.value == p }?.key?.let { byId[it]?.name }
            // Examples: "off" shows the off label; "device" shows the device's name when it is
            // seated, or a not-connected line with the saved name; any other mode shows "auto"
            // with the seated device's name, if any.
            val state = when {
                slot.mode == "off" -> getString(R.string.controllers_off)
                slot.mode == "device" -> actual ?: getString(R.string.controllers_not_connected, slot.name)
                else -> actual?.let { getString(R.string.controllers_auto_is, it) } ?: getString(R.string.controllers_auto)
            }
            "${getString(R.string.controllers_player, p + 1)}: $state"
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.overlay_menu_controllers)
            .setItems(labels.toTypedArray()) { _, which -> pickController(which, config, connected) }
            .setNegativeButton(android.R.string.cancel, null)
        showMenuDialog(builder)
    }

    private fun pickController(
        port: Int,
        config: Controllers.Config,
        connected: List<InputDevice>,
    ) {
        // Auto comes first, then each connected pad, then Off for ports above 0. With two pads on
        // port 0 the list is Auto, pad A, pad B; on port 1 Off is added last.
        val choices = buildList {
            add(PlayerSlot() to getString(R.string.controllers_auto))
            for (d in connected) add(PlayerSlot("device", Controllers.unitKey(d), d.name.orEmpty()) to (d.name ?: "?"))
            // Player 1 can't be switched off.
            if (port > 0) add(PlayerSlot("off") to getString(R.string.controllers_off))
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(getString(R.string.controllers_player, port + 1))
            .setItems(choices.map { it.second }.toTypedArray()) { _, i ->
                val chosen = choices[i].first
                // One device, one seat: taking a seat frees it from where it sat.
                val slots = config.slots.mapIndexed { j, s ->
                    when {
                        j == port -> chosen
                        chosen.mode == "device" && s.mode == "device" && s.key == chosen.key -> PlayerSlot()
                        else -> s
                    }
                }
                // Saves, reloads the router so it reads the new config, then tells the core which
                // ports now have a pad.
                Controllers.save(this, config.copy(slots = slots))
                router?.reload()
                syncPads()
            }
            .setNegativeButton(android.R.string.cancel, null)
        showMenuDialog(builder)
    }

    // ── Cheats ───────────────────────────────────────────────────────────
    @Volatile
    private var runKey = ""
    @Volatile
    private var runCheats: List<CheatInfo> = emptyList()

    /**
     * Tick states come from ModChoices by cheat name, but the core is told by index, which is the
     * position in runCheats. Each tick applies live and is saved at once; OK only closes the
     * dialog.
     */
    private fun showCheats() {
        val cheats = runCheats
        val picks = ModChoices(this, runKey)
        val checked = BooleanArray(cheats.size) { picks.cheat(cheats[it].name) }
        val builder = AlertDialog.Builder(this).setTitle(R.string.overlay_menu_cheats)
            .setMultiChoiceItems(cheats.map { it.name }.toTypedArray(), checked) { _, i, on ->
                nativeSetCheat(i, on)
                picks.setCheat(cheats[i].name, on)
            }
            .setPositiveButton(android.R.string.ok, null)
        showMenuDialog(builder)
    }

    /** The command line handed to the native core. */
    override fun getArguments(): Array<String> {
        val list = mutableListOf(discArg, hddDir().absolutePath)

        // How this run boots: from a savestate, or as a relaunch into another XBE.
        val state = intent.getStringExtra(EXTRA_LOADSTATE)
        // A savestate boot takes precedence; the relaunch flag is only passed when there is no
        // state to load.
        if (state != null) {
            list.add("loadstate=$state")
        } else if (intent.getBooleanExtra(EXTRA_RELAUNCH, false)) {
            list.add("relaunch")
        }

        // Left out if the package lookup throws or the version name is null.
        runCatching { packageManager.getPackageInfo(packageName, 0).versionName }
            .getOrNull()?.let { list.add("version=$it") }
        // Global settings with this game's overrides applied.
        val settings = RunSettings(AppPrefs(this), gameOverrides())
        if (settings.uncapped) list.add("uncap")
        list.add("scale=${settings.renderScale}")
        list.add("aspect=${settings.aspectRatio}")
        list.add("fxaa=${if (settings.fxaa) 1 else 0}")
        list.add("upscale=${settings.upscaleFilter}")
        list.add(String.format("video=%x", settings.videoFlags()))
        list.add("avpack=${settings.avPack}")
        list.add("lang=${settings.xboxLanguage()}")
        // Clock offset the user set, if any.
        AppPrefs(this).clockOffset?.let { list.add("clock=$it") }
        // Local time zone offset in minutes.
        list.add("tz=${TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000}")
        list.add("asyncpipe=${if (settings.asyncShaders) 1 else 0}")
        // The prebuild is turned off for this run when the launching intent carries
        // EXTRA_SKIP_PREBUILD, even if the setting is on.
        list.add("prebuild=${
            if (settings.prebuildShaders && !(intent?.getBooleanExtra(EXTRA_SKIP_PREBUILD, false) ?: false)) 1 else 0
        }")

        // Network play: LAN broadcast with optional fixed peers, or a Kai engine.
        val prefs = AppPrefs(this)
        // Any other network mode adds no net argument.
        when (prefs.networkMode) {
            "lan" -> {
                list.add("net=lan")
                Network.broadcastAddress(this)?.let { list.add("lanbcast=$it") }
                // Spaces are removed, so "a, b" becomes "a,b"; an empty peer list is left out.
                prefs.lanPeers.replace(" ", "").takeIf { it.isNotEmpty() }
                    ?.let { list.add("lanpeers=$it") }
            }
            "kai" -> prefs.kaiEngine.trim().takeIf { it.isNotEmpty() }?.let {
                list.add("net=kai")
                list.add("kai=$it")
            }
        }
        modsArg()?.let { list.add(it) }

        // Ports that have a pad at boot; later changes go through syncPads().
        plugged = Controllers.load(this).padMask(Controllers.connected())
        list.add(String.format("pads=%x", plugged))

        // init must run before the driver queries below.
        val gpu = GpuDriverHelper
        gpu.init(this)

        // A custom Vulkan driver, as installDir|library|hookLibDir, when one is
        // installed and the device can load it.
        gpu.getInstalledDriverLibrary()?.takeIf { it.isNotEmpty() }?.let {
            if (gpu.supportsCustomDriverLoading()) {
                list.add("vkdriver=${gpu.getDriverInstallDir()}|$it|${gpu.getHookLibDir()}")
            }
        }

        return list.toTypedArray()
    }

    /**
     * The core's HDD directory under the app's files dir; renewIdentity also leaves its marker
     * file here.
     */
    private fun hddDir() = File(filesDir, "native/hdd")

    // ── State plumbing ───────────────────────────────────────────────────

    private val fpsRunnable = object : Runnable {
        // The stats read waits for the pacer. linesWantedSince records when the read was first
        // wanted and is cleared after it succeeds, so the pacer sees how long this read has
        // waited. A denied read retries in 50 ms; otherwise the next pass comes in
        // FPS_INTERVAL_MS.
        override fun run() {
            // The native stats read waits for the overlay pacer, so it does
            // not land in the middle of GPU work; it is retried shortly.
            if (linesWantedSince == 0L) linesWantedSince = SystemClock.uptimeMillis()
            val drawPermitted = overlayPacer.mayDraw(linesWantedSince)
            if (!drawPermitted) {
                handler.postDelayed(this, LINES_RETRY_MS)
                return
            }
            linesWantedSince = 0L
            val stats = nativeGetFrameStats()
            // Stats need at least three entries before the FPS is written, though only index 0 is
            // shown; null or short arrays leave the last text in place.
            if (fpsOn && stats != null && stats.size >= 3) {
                fpsView?.text = String.format("FPS: %.0f", stats[0])
            }
            // Hitch lines, shown only when the core has any.
            hitchView?.takeIf { hitchesOn }?.let { v ->
                val lines = nativeGetHleHitches()
                if (lines.isNotEmpty()) {
                    v.text = lines
                    if (v.visibility != View.VISIBLE) v.visibility = View.VISIBLE
                } else if (v.visibility != View.GONE) {
                    v.visibility = View.GONE
                }
            }
            handler.postDelayed(this, FPS_INTERVAL_MS)
        }
    }


    /**
     * Built on first use, when gameKey() is computed. The disc URI falls back to the intent extra;
     * dialogs go through showMenuDialog so they pause the game, and captureFrame lets it copy the
     * surface.
     */
    private val saveStates: SaveStates by lazy {
        SaveStates(
            this,
            gameKey(),
            discUri?.toString() ?: intent.getStringExtra(EXTRA_DVD_URI),
            ::showMenuDialog,
            ::captureFrame,
        )
    }

    /** A copy of the game surface; null when there is nothing drawn yet or the copy fails. */
    private fun captureFrame(done: (Bitmap?) -> Unit) {
        // done is called exactly once on every path: null for no surface or a zero size, null if
        // the request throws, otherwise from the PixelCopy callback on handler with the bitmap
        // only on SUCCESS.
        val surface = mSurface
        if (surface == null || surface.width <= 0 || surface.height <= 0) return done(null)
        val bmp = Bitmap.createBitmap(surface.width, surface.height, Bitmap.Config.ARGB_8888)
        try {
            PixelCopy.request(surface, bmp, { result ->
                done(if (result == PixelCopy.SUCCESS) bmp else null)
            }, handler)
        } catch (_: IllegalArgumentException) {
            done(null)
        }
    }

    /** Starts a fresh core process that loads the savestate at [path]. */
    fun restartInto(path: String) {
        if (relaunchStarted) return
        relaunchStarted = true
        Log.i(TAG, "savestate: starting the core again into $path")
        startActivity(
            Intent(this, RelaunchActivity::class.java)
                .putExtra(EXTRA_DVD_URI, discUri?.toString() ?: intent.getStringExtra(EXTRA_DVD_URI))
                .putExtra(EXTRA_LOADSTATE, path)
                .putExtra("launched_externally", intent.getBooleanExtra("launched_externally", false))
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION,
                ),
            RelaunchActivity.noTransition(this).toBundle(),
        )
        finish()
        RelaunchActivity.noCloseTransition(this)
        // The process is killed right after finish(); see exitGame for why the core needs a fresh
        // process.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Each poller is removed before it is posted, so repeated resumes never leave two copies
     * running.
     */
    override fun onResume() {
        super.onResume()
        activityPaused = false
        syncPause()
        hideSystemBars()
        // Both overlay flags are read on each resume, so a settings change takes effect when the
        // player returns to the game.
        fpsOn = getSharedPreferences("x1box_prefs", MODE_PRIVATE).getBoolean("show_fps", true)
        // The hitch lines are a debugging aid: shown in debug builds when the setting is on.
        hitchesOn = BuildConfig.DEBUG && getSharedPreferences("x1box_prefs", MODE_PRIVATE).getBoolean(PREF_SHOW_HITCHES, true)
        fpsView?.visibility = if (fpsOn) View.VISIBLE else View.GONE
        if (!hitchesOn) hitchView?.visibility = View.GONE
        handler.removeCallbacks(fpsRunnable)
        if (fpsOn || hitchesOn) handler.postDelayed(fpsRunnable, FPS_INTERVAL_MS)
        handler.removeCallbacks(fatalRunnable)
        // A fatal error already on screen stops that poller for good.
        if (!fatalShown) handler.postDelayed(fatalRunnable, STATE_POLL_MS)
        handler.removeCallbacks(stateRequestRunnable)
        // The savestate request poller is a debug-build feature only.
        if (BuildConfig.DEBUG) handler.postDelayed(stateRequestRunnable, STATE_POLL_MS)
        // Reloads the router's config, which may have changed in settings, and restarts the rumble
        // poll; with no router neither happens.
        router?.also {
            it.reload()
            handler.removeCallbacks(rumbleRunnable)
            handler.postDelayed(rumbleRunnable, RUMBLE_INTERVAL_MS)
        }
    }

    /** Dialogs and system UI can bring the bars back; hide them again on focus. */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemBars()
    }

    override fun keepFullscreen() = true

    /**
     * API 30 and later use the insets controller, where a swipe shows the bars only for a moment;
     * older versions use the immersive-sticky flags.
     */
    private fun hideSystemBars() {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                )
        }
    }

    /**
     * Pollers are stopped first, rumble is cut so pads do not keep vibrating, and the core is
     * paused before the activity itself pauses.
     */
    override fun onPause() {
        handler.removeCallbacks(fpsRunnable)
        handler.removeCallbacks(fatalRunnable)
        handler.removeCallbacks(rumbleRunnable)
        handler.removeCallbacks(stateRequestRunnable)
        router?.stopRumble()
        activityPaused = true
        syncPause()
        super.onPause()
    }

    /**
     * Dismisses any open loading dialog, unregisters the device listener taken in onCreate, and
     * releases the multicast lock if LAN mode took one.
     */
    override fun onDestroy() {
        handler.removeCallbacks(fpsRunnable)
        handler.removeCallbacks(fatalRunnable)
        handler.removeCallbacks(rumbleRunnable)
        handler.removeCallbacks(stateRequestRunnable)
        loadingDialog?.dismiss()
        (getSystemService(Context.INPUT_SERVICE) as InputManager).unregisterInputDeviceListener(this)
        multicastLock?.release()
        super.onDestroy()
    }

    /** Progress line for the core's shader prebuild, routed into the loading
     * screen while one is up. Polling stops once a build has finished, or
     * after 30 s if none started. */
    private fun setupShaderBuildLine() {
        val view = TextView(this).apply {
            visibility = View.GONE
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setShadowLayer(2f, 1f, 1f, Color.BLACK)
            setPadding(24, 12, 24, 12)
            setBackgroundColor(Color.argb(140, 0, 0, 0))
        }
        val lp = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
        mLayout?.addView(view, lp)
        val buildStarted = SystemClock.uptimeMillis()
        var sawBuild = false
        handler.post(object : Runnable {
            override fun run() {
                val done = nativeGetShaderBuild()
                // [0] is the count built so far, [1] the total.
                val total = done?.getOrNull(1) ?: 0
                val shown = loadingDialog
                if (total > 0) {
                    sawBuild = true
                    val text = getString(R.string.shader_build_progress, done!![0], total)
                    if (shown != null) {
                        shown.say(text)
                    } else {
                        view.text = text
                        view.visibility = View.VISIBLE
                    }
                } else {
                    view.visibility = View.GONE
                    shown?.say(null)
                    // Example: a build ran, then the core reports total 0, so sawBuild is true and
                    // polling stops. With no build, polling stops once more than 30 s have passed
                    // since setup.
                    if (sawBuild || SystemClock.uptimeMillis() - buildStarted > 30_000) return
                }
                handler.postDelayed(this, 200)
            }
        })
    }

    /**
     * The FPS chip sits at the top-start corner. It gets a generated id so the debug hitch view
     * can be placed below it; release builds return before the hitch view is made.
     */
    private fun setupFpsOverlay() {
        val tv = TextView(this).apply {
            id = View.generateViewId()
            text = "FPS: --"
            setTextColor(Color.rgb(135, 206, 250)) // sky blue
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
            typeface = Typeface.MONOSPACE
            setShadowLayer(2f, 1f, 1f, Color.BLACK)
            setPadding(16, 8, 16, 8)
            setBackgroundColor(Color.argb(100, 0, 0, 0))
            maxLines = 1
        }
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        params.addRule(RelativeLayout.ALIGN_PARENT_START)
        mLayout?.addView(tv, params)
        fpsView = tv
        if (!BuildConfig.DEBUG) return

        // Hitches line under the FPS chip; hidden while there is nothing to report.
        val hv = TextView(this).apply {
            text = ""
            visibility = View.GONE
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
            typeface = Typeface.MONOSPACE
            setShadowLayer(2f, 1f, 1f, Color.BLACK)
            setPadding(16, 6, 16, 6)
            setBackgroundColor(Color.argb(100, 0, 0, 0))
            maxLines = 3
        }
        val hp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        hp.addRule(RelativeLayout.BELOW, tv.id)
        hp.addRule(RelativeLayout.ALIGN_PARENT_START)
        // alignWithParent lets the hitch view align to the parent if the FPS view is ever gone.
        hp.alignWithParent = true
        hp.topMargin = 4
        mLayout?.addView(hv, hp)
        hitchView = hv
    }

    // ── Game identity ────────────────────────────────────────────────────

    /**
     * The `mods=` argument for this disc when the catalog has mods for it;
     * also records the run's cheats. Null means a plain boot.
     */
    private fun modsArg(): String? {
        // Null on three paths: no disc, no catalog entry for this key, or ModRun.write throws
        // (logged). Only a successful write records runKey and runCheats.
        discUri ?: return null
        val key = gameKey()
        if (!ModCatalog.has(this, key)) return null
        return runCatching { ModRun.write(this, key) }
            .onFailure { Log.e(TAG, "mods: ${it.message}") }
            .getOrNull()?.let { (dir, cheats) ->
                runKey = key
                runCheats = cheats
                "mods=${dir.absolutePath}"
            }
    }

    /**
     * Null without a disc, so RunSettings then uses the global preferences alone.
     */
    private fun gameOverrides(): GameOverrides? =
        discUri?.let { GameOverrides(this, gameKey()) }

    /** Key for per-game settings, from the disc's title id and version;
     * remembered per disc. */
    private fun gameKey(): String {
        // A memo for the same URI is returned as is; a new disc URI recomputes.
        gameKeyMemo?.let { (uri, key) -> if (uri == discUri) return key }
        // Title id and version come from the disc; with no disc, or when the open yields null,
        // both are 0.
        val (titleId, version) = discUri?.let { uri ->
            XboxDisc.open(this, uri) { it.titleId to it.version }
        } ?: (0L to 0L)
        // The stored relative path also goes into the key through GameOverrides.gameKey.
        val path = getSharedPreferences("x1box_prefs", MODE_PRIVATE).getString("current_game_relative_path", null)
        val key = GameOverrides.gameKey(titleId, version, path)
        gameKeyMemo = discUri to key
        return key
    }

    /** The disc's file name without its .iso / .xiso.iso suffix. */
    private fun gameName(): String =
        discUri?.let { DocumentFile.fromSingleUri(this, it)?.name }
            ?.let { Regex("(\\.xiso)?\\.iso$", RegexOption.IGNORE_CASE).replace(it, "") }
            ?: "game"

    // ── Network identity ─────────────────────────────────────────────────

    /** Another console on the network has this one's identity; offer to renew it. */
    private fun showTwinConsole(address: String) {
        // Once per run; the core only reports an address when it sees a console with this one's
        // identity.
        if (twinShown) return
        twinShown = true
        Log.i(TAG, "network: the console at $address has this one's identity")
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.network_twin_title)
            .setMessage(getString(R.string.network_twin_message, address))
            .setPositiveButton(R.string.network_twin_renew) { _, _ -> renewIdentity() }
            .setNegativeButton(R.string.network_twin_later, null)
        showMenuDialog(builder)
    }

    /** Leaves a marker for the core to renew the identity, then restarts the game. */
    private fun renewIdentity() {
        // The marker is an empty file the core reads; if it cannot be written, a toast is shown
        // and the game keeps running without a restart.
        val marker = File(hddDir(), "eeprom.renew")
        if (runCatching { marker.writeText("") }.isFailure) {
            Toast.makeText(this, R.string.network_twin_failed, Toast.LENGTH_LONG).show()
            return
        }
        Log.i(TAG, "network: a new identity asked; the game starts again")
        restartGame()
    }

    private fun restartGame() {
        if (relaunchStarted) return
        relaunchStarted = true
        // Deletes any saved held frame first, so no older frame stays on disk for the new run.
        RelaunchActivity.heldFrame(this).delete()
        // Same new-task restart as restartInto, but with EXTRA_RESTART instead of a state path;
        // relaunchStarted makes it a no-op once any restart has begun.
        startActivity(
            Intent(this, RelaunchActivity::class.java)
                .putExtra(EXTRA_DVD_URI, discUri?.toString() ?: intent.getStringExtra(EXTRA_DVD_URI))
                .putExtra(EXTRA_RESTART, true)
                .putExtra("launched_externally", intent.getBooleanExtra("launched_externally", false))
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION,
                ),
            RelaunchActivity.noTransition(this).toBundle(),
        )
        finish()
        RelaunchActivity.noCloseTransition(this)
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * The frame the previous run left behind, over this instance's surface
     * until the core draws its own, plus the loading screen for a savestate
     * restart.
     */
    private fun showHeldFrame(restore: String?) {
        // Without a layout nothing is shown, not even the loading screen.
        val layout = mLayout ?: return
        // A missing or unreadable file decodes to null, leaving only the loading screen, if any.
        val b = BitmapFactory.decodeFile(RelaunchActivity.heldFrame(this).path)
        if (b != null) {
            val v = ImageView(this).apply {
                scaleType = ImageView.ScaleType.FIT_XY
                setImageBitmap(b)
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            // Index 1 puts it just above SDL's surface view.
            layout.addView(v, minOf(1, layout.childCount))
            heldView = v
        }
        if (restore != null) {
            val ld = LoadingDialog(this, restore)
            ld.show()
            loadingDialog = ld
        }
        // heldRunnable is only started when there is something to take down.
        if (heldView != null || loadingDialog != null) {
            heldSince = SystemClock.uptimeMillis()
            handler.postDelayed(heldRunnable, HELD_POLL_MS)
        }
    }

    private val heldRunnable = object : Runnable {
        // Polls every HELD_POLL_MS (30 ms). Both views leave together on the first frame from the
        // core or after HELD_MAX_MS (20 s), and the held frame file is deleted so it is not shown
        // again.
        override fun run() {
            val view = heldView
            val ld = loadingDialog
            if (view == null && ld == null) return
            // Both leave once the core has shown a frame, or at the deadline.
            if (nativeGetFrameShown() ||
                SystemClock.uptimeMillis() - heldSince > HELD_MAX_MS
            ) {
                view?.let { mLayout?.removeView(it) }
                ld?.dismiss()
                heldView = null
                loadingDialog = null
                RelaunchActivity.heldFrame(this@NativeCoreActivity).delete()
                return
            }
            handler.postDelayed(this, HELD_POLL_MS)
        }
    }

    private fun openDisc(): String {
        // The intent's URI wins; without one, the last URI saved in preferences is used.
        val uri = intent.getStringExtra(EXTRA_DVD_URI)
            ?: getSharedPreferences("x1box_prefs", MODE_PRIVATE).getString("dvdUri", null)
        // discUri is set even if opening the file fails below, so the game key and mods still
        // follow the URI.
        discUri = uri?.takeIf { it.isNotBlank() }?.let(Uri::parse)
        if (uri.isNullOrBlank()) { Log.e(TAG, "no game to run"); return "" }
        // detachFd hands the raw descriptor to the core as "fd:<n>"; a null descriptor or any
        // exception is logged and gives an empty string.
        return try {
            "fd:${contentResolver.openFileDescriptor(Uri.parse(uri), "r")!!.detachFd()}"
        } catch (e: Exception) {
            Log.e(TAG, "can't open $uri: ${e.message}"); ""
        }
    }

    // ── The game pad ─────────────────────────────────────────────────────

    private fun setupOnScreenController() {
        // Fills the screen and reports button and stick changes through OverlayBridge; the menu
        // button opens the in-game menu, and drawing is gated by the overlay pacer.
        val controller = OnScreenController(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
            setControllerListener(OverlayBridge())
            setOnMenuButtonTapped { showMenu() }
            setDrawGate(overlayPacer::mayDraw)
            // Dragging a finger on free screen space turns the camera.
            setTouchLook(true)
            setLookSensitivity(AppPrefs(this@NativeCoreActivity).lookSensitivity)
            setFloatingMove(AppPrefs(this@NativeCoreActivity).floatingMove)
        }
        mLayout?.addView(controller)
        // The pacer is attached to the controller it gates.
        overlayPacer.attach(controller)
        onScreenController = controller

        // Chrome follows whether a physical pad is connected.
        updateControllerVisibility()
    }

    /**
     * Taken in onCreate only in LAN mode and released in onDestroy.
     */
    private var multicastLock: WifiManager.MulticastLock? = null

    /**
     * Examples: no pad and no choice shows the full chrome; a pad and no choice makes it minimal
     * and hides the jewel; with no pad and "hide" chosen it is minimal but the jewel stays.
     */
    private fun updateControllerVisibility() {
        val hasPhysicalPad = hasGamepad()
        val wantChrome = controlsShown ?: !hasPhysicalPad

        onScreenController?.let { controller ->
            // The overlay stays attached so touch look works either way;
            // only its chrome is hidden.
            controller.setMinimal(!wantChrome)
            controller.setJewelHidden(hasPhysicalPad && !wantChrome)
        }
    }

    /**
     * True when Controllers.connected() lists any device.
     */
    private fun hasGamepad(): Boolean = Controllers.connected().isNotEmpty()

    /** Slider dialog for the touch-look sensitivity. */
    private fun showLookSensitivity() {
        // Slider positions 0 to 38 map to 0.50 to 10.00 in quarter steps. Example: a stored 1.30
        // gives round(3.2), which is 3, and shows as 1.25; values below 0.50 clamp to 0 and above
        // 10.00 to 38.
        val prefs = AppPrefs(this)
        val density = resources.displayMetrics.density
        // Quarter steps.
        val min = 0.50f
        val step = 0.25f
        val maxP = 38 // 0.50..10.00
        fun toP(v: Float) = Math.round((v - min) / step).coerceIn(0, maxP)
        fun toV(p: Int) = Math.round((min + p * step) * 100f) / 100f

        val label = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            textSize = 16f
        }
        val seek = SeekBar(this).apply {
            max = maxP
            progress = toP(prefs.lookSensitivity)
        }
        // Updates the label, applies the value to the overlay and saves it, all at once.
        fun show(v: Float) {
            label.text = getString(
                R.string.look_sens_value,
                String.format(Locale.US, "%.2f", v),
            )
            onScreenController?.setLookSensitivity(v)
            prefs.lookSensitivity = v
        }
        show(toV(seek.progress))
        seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only user drags apply; setting progress from code has u false, so the reset button
            // calls show() itself.
            override fun onProgressChanged(s: SeekBar?, p: Int, u: Boolean) { if (u) show(toV(p)) }
            override fun onStartTrackingTouch(s: SeekBar?) {}
            override fun onStopTrackingTouch(s: SeekBar?) {}
        })
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val pad = (20 * density).toInt()
            setPadding(pad, pad, pad, 0)
            addView(label)
            addView(seek)
        }
        val builder = AlertDialog.Builder(this)
            .setTitle(R.string.overlay_menu_look)
            .setView(box)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(R.string.look_sens_reset, null)
        // The reset listener is replaced after show(), so it no longer closes the dialog; the
        // slider goes to 38 and the value to 10.00.
        val dlg = showMenuDialog(builder)
        // The reset leaves the dialog open.
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.setOnClickListener {
            seek.progress = toP(10f)
            show(10f)
        }
    }

    // Tells the core which ports have a pad; port 0 always does.
    private fun syncPads() {
        // Rebuilds the port mask from the router's assignment and always includes port 0. Example:
        // devices on ports 0 and 2 give 1|1|4 = 5; the core is only told when 5 differs from
        // plugged.
        val r = router ?: return
        var mask = 1
        for (port in r.assignment.values) mask = mask or (1 shl port)
        if (mask != plugged) {
            plugged = mask
            nativeSetPads(mask)
        }
    }

    // ── Editor bar ───────────────────────────────────────────────────────

    private fun editControls() {
        // Forces the full overlay and editing mode, then places the bar at top centre; its
        // callback closes the editor.
        val controller = onScreenController ?: return
        // Show the full overlay while it is being edited.
        controller.setMinimal(false)
        controller.setEditing(true)
        val bar = OverlayEditorBar(this, controller) { closeEditor() }
        val lp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT,
        )
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        mLayout?.addView(bar, lp)
        editorBar = bar
    }

    /**
     * Read from the intent each time; every restart copies this extra forward.
     */
    private val launchedExternally: Boolean
        get() = intent.getBooleanExtra("launched_externally", false)

    /**
     * Not launched externally: go to this app's launcher in a cleared task, marked as coming from
     * a game. Otherwise finishing returns to the calling app.
     */
    private fun exitGame() {
        // When another app launched the game, closing returns to it; otherwise
        // go back to our launcher.
        if (!launchedExternally) {
            startActivity(
                Intent(this, LauncherActivity::class.java)
                    .putExtra("from_game", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
        }
        finish()
        // The native core does not survive a second start in this process.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * The title launched another XBE: save the current frame for the next
     * instance to show while it boots, then start the core again in a new
     * process.
     */
    private fun relaunchCore() {
        // Flow: copy the current surface, write it as a JPEG for the next instance to show, then
        // restart. Without a drawable surface it restarts at once.
        if (relaunching) return
        relaunching = true
        Log.i(TAG, "relaunch: the title launched another XBE; starting the core again")
        val surface = mSurface
        if (surface == null || surface.width <= 0 || surface.height <= 0) return startRelaunch()
        val bmp = Bitmap.createBitmap(surface.width, surface.height, Bitmap.Config.ARGB_8888)
        // The watchdog restarts after RELAUNCH_COPY_MS (1 s) if the copy never calls back;
        // relaunchStarted keeps the callback and the watchdog from both starting one.
        val watchdog = Runnable { startRelaunch() }
        try {
            // The watchdog covers a copy that never calls back.
            PixelCopy.request(surface, bmp, { result ->
                handler.removeCallbacks(watchdog)
                if (result != PixelCopy.SUCCESS) return@request startRelaunch()
                // The JPEG (quality 92) is written off the main thread; a write failure is ignored
                // and the restart still goes ahead on the UI thread.
                Thread {
                    val out = RelaunchActivity.heldFrame(this)
                    runCatching {
                        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
                    }
                    runOnUiThread { startRelaunch() }
                }.start()
            }, handler)
            handler.postDelayed(watchdog, RELAUNCH_COPY_MS)
        } catch (e: IllegalArgumentException) {
            Log.w(TAG, "relaunch: the frame can't be copied: ${e.message}")
            startRelaunch()
        }
    }

    private fun startRelaunch() {
        // Carries only the disc URI and the external-launch flag to RelaunchActivity, in a cleared
        // task with no animation.
        if (relaunchStarted) return
        relaunchStarted = true
        startActivity(
            Intent(this, RelaunchActivity::class.java)
                .putExtra(EXTRA_DVD_URI, discUri?.toString() ?: intent.getStringExtra(EXTRA_DVD_URI))
                .putExtra("launched_externally", intent.getBooleanExtra("launched_externally", false))
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                        Intent.FLAG_ACTIVITY_NO_ANIMATION,
                ),
            RelaunchActivity.noTransition(this).toBundle(),
        )
        finish()
        RelaunchActivity.noCloseTransition(this)
        // The new core needs a clean process.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    private fun closeEditor() {
        // Leaves editing mode, removes the bar, and returns the chrome to its usual visibility.
        onScreenController?.setEditing(false)
        editorBar?.let { mLayout?.removeView(it) }
        editorBar = null
        updateControllerVisibility()
    }

    /**
     * Back closes the overlay editor (discarding changes) or opens the menu;
     * the game never sees it.
     */
    private fun onBack() {
        // In the editor, back reloads the saved layout before closing, so unsaved edits are thrown
        // away; while a menu dialog is open it does nothing.
        when {
            editorBar != null -> { onScreenController?.reloadLayout(); closeEditor() }
            menuDialogs > 0 -> {} // a menu dialog is already open
            else -> showMenu()
        }
    }

    /**
     * Before API 33 back arrives here; later it comes through the dispatcher callback from
     * onCreate.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = onBack()

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back is handled first: unless the router binds it to a pad button, back goes to onBack
        // on key-up and is consumed on both down and up.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK bound to a pad button belongs to the router.
            if (router?.bindsKey(event) != true) {
                if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) onBack()
                return true // back is the menu's, never the game's
            }
        }
        // Pads drive the game, except while the editor bar is up.
        if (editorBar == null && router?.onKey(event) == true) return true
        // A game controller's mode/guide button opens the menu.
        if (event.keyCode == KeyEvent.KEYCODE_BUTTON_MODE && Controllers.isGameController(event.device)) {
            if (event.action == KeyEvent.ACTION_UP && !event.isCanceled) showMenu()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Stick and trigger motion goes to the router unless the editor is open.
        if (editorBar == null && router?.onMotion(event) == true) return true
        return super.dispatchGenericMotionEvent(event)
    }

    // ── Device hot-plug ──────────────────────────────────────────────────

    override fun onInputDeviceAdded(deviceId: Int) = onControllersChanged()
    override fun onInputDeviceRemoved(deviceId: Int) = onControllersChanged()
    override fun onInputDeviceChanged(deviceId: Int) = onControllersChanged()

    /**
     * Any add, remove or change of a device re-seats pads, updates the port mask for the core and
     * refreshes the overlay chrome.
     */
    private fun onControllersChanged() {
        router?.reassign()
        syncPads()
        updateControllerVisibility()
    }

    companion object {
        private const val TAG = "hakuX-native"

        // Pad button bits as the core reads them.
        private const val PAD_UP = 0x0001
        private const val PAD_DOWN = 0x0002
        private const val PAD_LEFT = 0x0004
        private const val PAD_RIGHT = 0x0008
        private const val PAD_START = 0x0010
        private const val PAD_BACK = 0x0020
        private const val PAD_LTHUMB = 0x0040
        private const val PAD_RTHUMB = 0x0080

        // How the core went down, as nativeGetFatalKind() reports it.
        private const val FATAL_DRIVER = 1
        private const val FATAL_STATE = 3
        private const val FATAL_GPU_LOST = 4
        private const val FATAL_BOOT = 5

        private const val MENU_ENABLED = true
        /**
         * Poll periods in ms: stats 500, fatal and state requests 500, held-frame 30 with a 20,000
         * ms cap, stats retry 50, rumble 50.
         */
        private const val FPS_INTERVAL_MS = 500L
        private const val STATE_POLL_MS = 500L
        private const val HELD_MAX_MS = 20000L
        private const val HELD_POLL_MS = 30L
        private const val LINES_RETRY_MS = 50L
        /** How long the relaunch waits for the frame copy before going on without it. */
        private const val RELAUNCH_COPY_MS = 1000L
        private const val RUMBLE_INTERVAL_MS = 50L

        /**
         * Intent extra keys shared with the activities that start or restart this one.
         */
        const val EXTRA_RELAUNCH = "relaunch"
        const val EXTRA_RESTART = "restart"
        const val EXTRA_LOADSTATE = "loadstate"
        const val EXTRA_SKIP_PREBUILD = "skip_prebuild"
        const val EXTRA_DVD_URI = "dvdUri"

        // ── Settings keys.
        const val PREF_SCALE = "render_scale"
        const val DEFAULT_SCALE = 1
        const val ASPECT_AUTO = "auto"
        const val PREF_ASPECT = "aspect_ratio"
        const val PREF_FXAA = "fxaa"
        const val PREF_UPSCALE = "upscale_filter"
        const val UPSCALE_BILINEAR = "bilinear"
        const val UPSCALE_SGSR = "sgsr"
        const val PREF_PREBUILD_SHADERS = "prebuild_shaders"
        const val PREF_ASYNC_SHADERS = "async_shaders"
        const val PREF_UNCAP = "uncap_fps"
        const val PREF_SHOW_HITCHES = "show_hitches"

        // ── Native core ──────────────────────────────────────────────────

        /** Index 0 is the fps. */
        @JvmStatic external fun nativeGetFrameStats(): FloatArray?
        @JvmStatic external fun nativeGetFatal(): String?
        @JvmStatic external fun nativeGetFatalKind(): Int
        /**
         * True when the title has asked to run another XBE; see relaunchCore.
         */
        @JvmStatic external fun nativeGetRelaunch(): Boolean
        /**
         * True when the title has asked to quit.
         */
        @JvmStatic external fun nativeGetQuit(): Boolean
        /**
         * Bitmask of ports with a pad, bit n for port n.
         */
        @JvmStatic external fun nativeSetPads(mask: Int)
        /**
         * The other console's address, handed over once, or null.
         */
        @JvmStatic external fun nativeTakeTwinConsole(): String?
        @JvmStatic external fun nativeGetFrameShown(): Boolean
        /**
         * Lines for the hitch overlay; an empty string hides it.
         */
        @JvmStatic external fun nativeGetHleHitches(): String
        @JvmStatic external fun nativeGpuBusyMs(): Int
        @JvmStatic external fun nativeGpuGap()
        /** [built, total], or null. */
        @JvmStatic external fun nativeGetShaderBuild(): IntArray?
        @JvmStatic external fun nativeSetOverlayPad(
            buttons: Int,
            analogMask: Int,
            lx: Float,
            ly: Float,
            rx: Float,
            ry: Float,
            lt: Float,
            rt: Float,
        )
        /**
         * analog is the packed value built by the router's output; the buttons and stick values
         * come from the same output.
         */
        @JvmStatic external fun nativeSetPad(player: Int, buttons: Int, analog: Long, lx: Int, ly: Int, rx: Int, ry: Int)
        /**
         * Rumble value for one player, polled by the router.
         */
        @JvmStatic external fun nativeGetRumble(player: Int): Int
        /**
         * Called only from syncPause, and only when the wanted state changes.
         */
        @JvmStatic external fun nativeSetPaused(paused: Boolean)
        /**
         * Takes a file path; returns a String or null.
         */
        @JvmStatic external fun nativeSaveState(path: String): String?
        @JvmStatic external fun nativeStateCheck(path: String): String?
        @JvmStatic external fun nativeTakeStateRequest(): String?
        @JvmStatic external fun nativeStatesAvailable(): Boolean
        /**
         * The index is the cheat's position in runCheats.
         */
        @JvmStatic external fun nativeSetCheat(index: Int, on: Boolean)
    }

    /** Feeds the on-screen controller's state to the core's overlay pad. */
    class OverlayBridge : ControllerListener {
        /**
         * The bridge's whole pad state; every change sends all of it, not just the field that
         * changed.
         */
        @JvmField var analog = 0
        @JvmField var buttons = 0
        @JvmField var lt = 0f
        @JvmField var lx = 0f
        @JvmField var ly = 0f
        @JvmField var rt = 0f
        @JvmField var rx = 0f
        @JvmField var ry = 0f

        /**
         * Presses and releases both go through set().
         */
        override fun onButtonPressed(button: Button) {
            set(button, true)
        }

        override fun onButtonReleased(button: Button) {
            set(button, false)
        }

        /**
         * The left stick updates lx/ly and any other stick updates rx/ry, then the full state is
         * sent.
         */
        override fun onStickMoved(stick: OnScreenController.Stick, x: Float, y: Float) {
            if (stick == OnScreenController.Stick.LEFT) {
                lx = x; ly = y
            } else {
                rx = x; ry = y
            }
            send()
        }

        /**
         * Face and colour buttons set analog bits 0 to 5; triggers become 0 or 1; the d-pad,
         * start, back and thumb buttons set digital bits in buttons.
         */
        fun set(button: Button, down: Boolean) {
            when (button) {
                // Analog (pressure) buttons, by bit index.
                Button.A -> analogBit(0, down)
                Button.B -> analogBit(1, down)
                Button.X -> analogBit(2, down)
                Button.Y -> analogBit(3, down)
                Button.BLACK -> analogBit(4, down)
                Button.WHITE -> analogBit(5, down)
                Button.LEFT_TRIGGER -> {
                    lt = if (down) 1f else 0f; send()
                }

                Button.RIGHT_TRIGGER -> {
                    rt = if (down) 1f else 0f; send()
                }

                Button.DPAD_UP -> bit(PAD_UP, down)
                Button.DPAD_DOWN -> bit(PAD_DOWN, down)
                Button.DPAD_LEFT -> bit(PAD_LEFT, down)
                Button.DPAD_RIGHT -> bit(PAD_RIGHT, down)
                Button.START -> bit(PAD_START, down)
                Button.BACK -> bit(PAD_BACK, down)
                Button.LEFT_STICK_BUTTON -> bit(PAD_LTHUMB, down)
                Button.RIGHT_STICK_BUTTON -> bit(PAD_RTHUMB, down)
            }
        }

        /**
         * Example: A and B held give 0b11; releasing B clears bit 1 with and (1 shl 1).inv(),
         * leaving 0b01.
         */
        fun analogBit(i: Int, down: Boolean) {
            analog = if (down) analog or (1 shl i) else analog and (1 shl i).inv()
            send()
        }

        /**
         * Same set/clear rule as analogBit, on the digital mask with a whole mask instead of a bit
         * index.
         */
        fun bit(mask: Int, down: Boolean) {
            buttons = if (down) buttons or mask else buttons and mask.inv()
            send()
        }

        /**
         * Sends the full state, sticks and triggers included, on every change.
         */
        fun send() {
            nativeSetOverlayPad(buttons, analog, lx, ly, rx, ry, lt, rt)
        }
    }
}
