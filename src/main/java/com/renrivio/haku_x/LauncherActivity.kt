package com.renrivio.haku_x

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import com.android.support.Main
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.data.PreviousVersion
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.mc3.Mc3ViewModel
import com.renrivio.haku_x.ui.HakuXApp
import com.renrivio.haku_x.ui.theme.AppTheme
import com.renrivio.haku_x.ui.theme.HakuXTheme
import com.renrivio.haku_x.ui.theme.appInDarkTheme
import io.avm.dialog.SignedConfig
import java.io.File

class LauncherActivity : ComponentActivity() {

    // View model for the MC3 screens, passed down to the UI.
    val mc3: Mc3ViewModel by viewModels()

    // Applies the chosen UI language to this Activity's context (per-app locale).
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(Lang.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Called before super.onCreate, so it runs before any restored state or fragments are set
        // up.
        Main.Start(this)

        SignedConfig.notifyActivity(this)

        super.onCreate(savedInstanceState)

        val prefs = AppPrefs(this)

        // A saved location is usable only if its permission is still held
        val readableFolders = prefs.gamesFolders.filter { Storage.hasReadPermission(this, it) }
        // Both the stale-entry cleanup and the external launch below depend on this.
        val hasReadableFolder = readableFolders.isNotEmpty()
        val lastUri = prefs.lastGameUri

        // The saved last-game path counts only while it is still a regular file.
        val lastPath = prefs.lastGamePath
        // Only a path that exists and is a regular file counts; a missing path or a directory does
        // not.
        val lastPathIsFile = lastPath != null && File(lastPath).isFile

        // The last game stays if its file exists, or if its uri is readable itself
        // or alongside a readable games folder.
        val lastStillGranted = lastPathIsFile || (lastUri != null
                && (Storage.hasReadPermission(this, lastUri) || hasReadableFolder))
        // Called with the permission-filtered folder list, so entries whose read permission is
        // gone are dropped.
        prefs.dropStale(lastStillGranted, readableFolders)

        // Clean up HDD store leftovers in the background.
        Thread { HddStore(this).deleteLeftovers() }.start()

        // Offer migrating from a previous version until that has been done.
        val previousInstall = if (!prefs.previousMigrated) PreviousVersion(this).find() else null

        // With a readable games folder, an external game launches right away.
        if (hasReadableFolder) {
            // The launcher finishes in this case, so no UI is set up for it.
            if (launchExternal()) return
        }

        // Theme: keep the window's bars and background in step with the app theme.
        AppTheme.load(this)
        // Records the theme already applied to the window, so a later change can be detected and
        // applied again.
        var appliedDark = AppTheme.isDark(this)
        windowTheme(appliedDark)
        setContent {
            val dark = appInDarkTheme()
            if (dark != appliedDark) {
                // Runs only after a successful composition and only when the theme differs from
                // the one applied, so the window is not restyled on every recomposition.
                SideEffect { appliedDark = dark; windowTheme(dark) }
            }
            HakuXTheme(dark) {
                HakuXApp(
                    needsMigration = previousInstall != null,
                    autoStart = false,
                    mc3 = mc3,
                    onLaunchMc3 = remember(this) { { game -> launchMaxPayne2(game) } },
                    onExit = remember(this) { { finish() } },
                    onLaunchGame = remember(this) {
                        { game ->
                            Log.i(TAG, "launch: path=${game.relativePath} uri=${game.uri} size=${game.sizeBytes}")
                            // Re-assert the read grant.
                            Storage.persistPermission(this, game.uri)
                            // A normal in-app launch: the external flag is false, so the
                            // launcher's task is kept.
                            startCore(game.uri, game.relativePath, game.title, false)
                        }
                    },
                    onLaunchState = remember(this) {
                        { game, store, slot ->
                            Log.i(TAG, "launch: path=${game.relativePath} into savestate slot $slot")
                            Storage.persistPermission(this, game.uri)
                            // Copy the slot's thumbnail to the held frame; drop it if the copy fails.
                            val preview = RelaunchActivity.heldFrame(this@LauncherActivity)
                            // Only a failed copy deletes the held frame; any file left there from
                            // earlier is removed as well.
                            runCatching { store.thumb(slot).copyTo(preview, overwrite = true) }.onFailure { preview.delete() }
                            startCore(game.uri, game.relativePath, game.title, false, state = store.state(slot).absolutePath)
                        }
                    },
                )
            }
        }
    }

    // Flips the system-bar icons (light<->dark) and window background to match the UI.
    fun windowTheme(dark: Boolean) {
        // A transparent scrim makes the bars fully see-through; only the icon colour changes with
        // the theme.
        val style = if (dark) SystemBarStyle.dark(0) else SystemBarStyle.light(0, 0)
        enableEdgeToEdge(statusBarStyle = style, navigationBarStyle = style)
        window.setBackgroundDrawable(
            ColorDrawable(if (dark) 0xFF121212.toInt() else 0xFF05070D.toInt())
        )
    }

    // Launches the selected MC3 game: persists read access and starts the native core.
    // Returns an error message, or null on success.
    fun launchMaxPayne2(game: Game): String? {
        // Any exception, including one from startActivity, becomes a message for the caller
        // instead of crashing.
        return try {
            Log.i(TAG, "launch (mc3): path=${game.relativePath} uri=${game.uri} size=${game.sizeBytes}")
            Storage.persistPermission(this, game.uri)
            val prefs = AppPrefs(this)
            // Skip the prebuild once it has been done for MC3; mark it done when
            // shader prebuilding is enabled.
            startCore(game.uri, game.relativePath, game.title, false, skipPrebuild = prefs.mc3PrebuildDone)
            // Set after startCore returns, so the mark is made only once the launch was started
            // without an exception.
            if (prefs.prebuildShaders) prefs.mc3PrebuildDone = true
            null
        } catch (e: Exception) {
            Log.e(TAG, "launch (mc3) failed", e)
            // Some exceptions have no message; in that case the class name is shown instead.
            e.message ?: e.javaClass.simpleName
        }
    }

    // Starts the native core on a game and closes the launcher.
    // `state` is a savestate file path to resume into.
    fun startCore(
        uri: Uri, relativePath: String?, title: String?,
        launchedExternally: Boolean, state: String? = null,
        skipPrebuild: Boolean = false,
    ) {
        // Remember this launch as the last game.
        AppPrefs(this).rememberLaunch(uri, relativePath, title)
        Intent(this, NativeCoreActivity::class.java).apply {
            // The core receives the uri as a string, not a parsed Uri.
            putExtra("dvdUri", uri.toString())
            putExtra("launched_externally", launchedExternally)
            if (skipPrebuild) putExtra("skip_prebuild", true)
            if (state != null) putExtra("loadstate", state)
            // An external launch starts a fresh task and clears the existing one, so pressing back
            // does not return to the calling app's stack.
            if (launchedExternally) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(this)
        }
        // Closes the launcher after every start, so it does not stay behind the core.
        finish()
    }

    // An external open arriving at the running instance launches the game when a
    // games folder is still readable.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Updates the activity's intent; externalGame reads it from there.
        setIntent(intent)
        val folders = AppPrefs(this).gamesFolders
        // Unlike onCreate, with no readable folder the new intent is simply stored and nothing is
        // launched.
        if (folders.isNotEmpty() && folders.any { Storage.hasReadPermission(this, it) }) launchExternal()
    }

    // If launched with an external game (intent data or a `rom_path` extra), persist read
    // access to it and hand it to the core. Returns false if none was given.
    fun launchExternal(): Boolean {
        // The intent's data uri takes priority over the rom_path extra.
        val game = externalGame() ?: return false
        // Read-only access is enough for an external game.
        Storage.persistPermission(this, game, write = false)
        // Passing null for the path and title stores the external launch as the last game without
        // them.
        startCore(game, null, null, true)
        return true
    }

    // The game passed in by another app: the intent's data uri, else an existing file
    // named by the `rom_path` extra.
    fun externalGame(): Uri? = intent?.data
        ?: intent?.getStringExtra("rom_path")?.let { p -> File(p).takeIf { it.isFile }}?.let { Uri.fromFile(it) }

    // Lets InputCapture handle key and motion events before the activity does.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        InputCapture.dispatch(event) || super.dispatchKeyEvent(event)
    /**
     * Motion events go through the same capture, so controllers are handled whether they send keys
     * or axes.
     */
    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean =
        InputCapture.dispatch(event) || super.dispatchGenericMotionEvent(event)

    companion object { private const val TAG = "hakuX-library" }
}
