/*
 * Builds the app's single navigation graph. It picks the first screen from the migration flag,
 * runs a one-time update check, and switches immersive mode on or off from the current route. Each
 * screen's callbacks are wired to string routes on one shared controller, so screens reach one
 * another only through navigate and popBackStack. Per-game settings and mods pages get a key built
 * from title id, version and relative path, and read it back from optional query arguments. Game
 * launches and save-state loads leave the graph through the callbacks the caller passes in.
 */
package com.renrivio.haku_x.ui

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.mc3.Mc3Effects
import com.renrivio.haku_x.mc3.Mc3Immersive
import com.renrivio.haku_x.mc3.Mc3MainScreen
import com.renrivio.haku_x.mc3.Mc3SettingsScreen
import com.renrivio.haku_x.mc3.Mc3ViewModel
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.controllers.ControllerMappingScreen
import com.renrivio.haku_x.ui.controllers.ControllersScreen
import com.renrivio.haku_x.ui.controls.ControlsEditorScreen
import com.renrivio.haku_x.ui.driver.GpuDriverScreen
import com.renrivio.haku_x.ui.hdd.HddScreen
import com.renrivio.haku_x.ui.library.LibraryScreen
import com.renrivio.haku_x.ui.mods.ModsScreen
import com.renrivio.haku_x.ui.settings.GameSettingsScreen
import com.renrivio.haku_x.ui.settings.SettingsScreen
import com.renrivio.haku_x.ui.setup.MigrateScreen

/** Top-level navigation host for the app's screens. */
@Composable
fun HakuXApp(
    needsMigration: Boolean,
    autoStart: Boolean,
    mc3: Mc3ViewModel,
    onLaunchMc3: (Game) -> String?,
    onExit: () -> Unit,
    onLaunchGame: (Game) -> Unit,
    onLaunchState: (Game, SaveStateStore, Int) -> Unit,
) {
    val nav = rememberNavController()
    // Launch-time update check; toasts when a release is found.
    val ctx = LocalContext.current
    // A Unit key runs this once when HakuXApp enters composition, not on every recomposition. A
    // null result from checkAtStart shows no toast.
    LaunchedEffect(Unit) {
        Updates.checkAtStart(ctx)?.let { rel ->
            Toast.makeText(ctx, ctx.getString(R.string.update_toast, rel.version), Toast.LENGTH_LONG).show()
        }
    }
    // Must name a route declared in the NavHost below.
    val start = if (needsMigration) "migrate" else "mc3_home"
    val backEntry by nav.currentBackStackEntryAsState()
    val route = backEntry?.destination?.route
    // Route is null until the first back stack entry is published, so the flag falls back to
    // whether the start screen is mc3_home. For example, with needsMigration false and no entry
    // yet, this passes true.
    Mc3Immersive(route == "mc3_home" || route == "mc3_settings" || route == "gpu_driver" || (route == null && !needsMigration))
    Mc3Effects(mc3, onLaunchMc3)

    NavHost(nav, startDestination = start) {
        composable("migrate") {
            // Removing migrate from the back stack, inclusive of itself, means back from mc3_home
            // leaves the app instead of reopening migration.
            MigrateScreen(onDone = { nav.navigate("mc3_home") { popUpTo("migrate") { inclusive = true } } })
        }
        composable("mc3_home") {
            Mc3MainScreen(mc3, autoStartShortcut = autoStart, onSettings = { nav.navigate("mc3_settings") }, onExit)
        }
        composable("mc3_settings") {
            // Controls and controller mapping are opened from here, so back returns here.
            Mc3SettingsScreen(
                mc3,
                onBack = { nav.popBackStack() },
                onControls = { nav.navigate("controls") },
                onControllers = { nav.navigate("controllers") },
                onGpuDriver = { nav.navigate("gpu_driver") },
                onLibrary = { nav.navigate("library") },
            )
        }
        composable("library") {
            // Turnip driver note with a shortcut to the GPU driver screen.
            val turnipNoteState = remember { mutableStateOf(false) }
            var showTurnipNote by turnipNoteState
            // TurnipNoteCheck receives the MutableState holder itself, not the delegated var, so
            // it can switch the dialog on from inside the effect.
            LaunchedEffect(Unit, TurnipNoteCheck(ctx, turnipNoteState))
            if (showTurnipNote) {
                // Both buttons clear the flag. Confirm also pushes gpu_driver, so back from there
                // returns to the library with the note closed.
                ConfirmDialog(
                    title = stringResource(R.string.turnip_note_title),
                    text = stringResource(R.string.turnip_note_text),
                    confirm = stringResource(R.string.turnip_note_open),
                    onConfirm = {
                        showTurnipNote = false
                        nav.navigate("gpu_driver")
                    },
                    onDismiss = { showTurnipNote = false },
                    dismiss = stringResource(R.string.turnip_note_later),
                )
            }
            LibraryScreen(
                onLaunch = onLaunchGame,
                onOpenSettings = { nav.navigate("settings") },
                onGameSettings = { game, info ->
                    val key = GameOverrides.gameKey(info?.titleId ?: 0, info?.version ?: 0, game.relativePath)
                    nav.navigate(Routes.game(key, game.title))
                },
                onLoadState = onLaunchState,
                onMods = { game, info ->
                    val key = GameOverrides.gameKey(info?.titleId ?: 0, info?.version ?: 0, game.relativePath)
                    nav.navigate(Routes.mods(key, game.title))
                },
            )
        }
        // Both arguments are optional with empty defaults, so the route still matches if they are
        // missing. The elvis fallbacks below cover a null arguments bundle.
        composable(
            "mods?key={key}&title={title}",
            arguments = listOf(
                navArgument("key") { type = NavType.StringType; defaultValue = "" },
                navArgument("title") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { e ->
            ModsScreen(e.arguments?.getString("key") ?: "", e.arguments?.getString("title") ?: "", onBack = { nav.popBackStack() })
        }
        composable("settings") {
            // Controls, controllers and GPU driver are also reachable from mc3_settings. Popping
            // back from each one returns to whichever screen opened it.
            SettingsScreen(
                onBack = { nav.popBackStack() },
                onEditControls = { nav.navigate("controls") },
                onControllers = { nav.navigate("controllers") },
                onHardDisk = { nav.navigate("hdd") },
                onGpuDriver = { nav.navigate("gpu_driver") },
                onMigrate = { nav.navigate("migrate_again") },
            )
        }
        composable("gpu_driver") {
            GpuDriverScreen(onBack = { nav.popBackStack() })
        }
        // Pops instead of navigating forward, so finishing a repeat migration lands back on
        // Settings rather than stacking a new home screen.
        composable("migrate_again") {  // re-runnable from Settings
            MigrateScreen(onDone = { nav.popBackStack() })
        }
        composable("hdd") {
            HddScreen(onBack = { nav.popBackStack() })
        }
        composable("controllers") {
            ControllersScreen(
                onBack = { nav.popBackStack() },
                onMap = { deviceId -> nav.navigate(Routes.mapping(deviceId)) },
            )
        }
        // The id is a required path segment typed as Int. The -1 fallback is used only when the
        // arguments bundle itself is null.
        composable("mapping/{id}", arguments = listOf(navArgument("id") { type = NavType.IntType })) { e ->
            ControllerMappingScreen(
                deviceId = e.arguments?.getInt("id") ?: -1,
                onBack = { nav.popBackStack() },
            )
        }
        composable("controls") {
            ControlsEditorScreen(onClose = { nav.popBackStack() })
        }
        // Mirrors the mods route. The key here is the value built by GameOverrides.gameKey in the
        // library's onGameSettings callback.
        composable(
            "game?key={key}&title={title}",
            arguments = listOf(
                navArgument("key") { type = NavType.StringType; defaultValue = "" },
                navArgument("title") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { entry ->
            GameSettingsScreen(
                gameKey = entry.arguments?.getString("key") ?: "",
                title = entry.arguments?.getString("title") ?: "",
                onBack = { nav.popBackStack() },
            )
        }
    }
}
