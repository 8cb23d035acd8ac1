/*
 * Draws the MC3 start flow in Compose from the view model's state: a home menu with an error panel
 * and notices, a loading screen that turns intro progress into one of five phases, a folder
 * picker, lifecycle effects and system-bar hiding. State comes from `vm.state`, and every button
 * or dialog answer goes back as a view model call. One-shot requests (folder pick, launch) are
 * consumed on the view model before they are acted on, so a recomposition that still sees the old
 * flag does not act twice.
 */
package com.renrivio.haku_x.mc3

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.ui.common.ConfirmDialog
import kotlinx.coroutines.delay

/** The start screen: home with Play, Settings and Exit, or the loading screen while the intro plays. */
@Composable
fun Mc3MainScreen(vm: Mc3ViewModel, autoStartShortcut: Boolean, onSettings: () -> Unit, onExit: () -> Unit) {
    val state by vm.state.collectAsStateWithLifecycle()
    // The picker is composed above the stage switch, so a pick request is served on the loading
    // and home screens alike.
    Mc3FolderPicker(vm, state.pickerShown)
    // A launcher shortcut plays at once, but only the first time this screen is shown.
    LaunchedEffect(autoStartShortcut) { if (autoStartShortcut) vm.autoStartOnce() }
    // Only LOADING shows the loading screen; every other stage (HOME, VALIDATING and the rest)
    // shows the home menu, where the buttons are enabled by stage.
    if (state.stage == Mc3Stage.LOADING) Mc3LoadingScreen(vm, state) else Mc3HomeScreen(vm, state, onSettings, onExit)
    // The candidate dialog sits over whichever screen is shown, as long as `pending` is set;
    // confirm and decline each end it through the view model.
    state.pending?.let { pending ->
        ConfirmDialog(
            title = stringResource(R.string.mc3_candidate_title),
            text = stringResource(R.string.mc3_candidate_text) + "\n\n" + pending.game.title,
            confirm = stringResource(R.string.mc3_candidate_yes),
            onConfirm = vm::confirmPending,
            onDismiss = vm::declinePending,
            dismiss = stringResource(R.string.mc3_candidate_no),
        )
    }
}

@Composable
private fun Mc3HomeScreen(vm: Mc3ViewModel, state: Mc3State, onSettings: () -> Unit, onExit: () -> Unit) {
    // The notice is one-shot: shown for a while, then cleared.
    LaunchedEffect(state.success) {
        // Keyed on the notice itself, so a new notice cancels the running delay and starts its own
        // 4 s; a null notice starts no timer.
        if (state.success != null) { delay(4_000L); vm.clearNotice() }
    }
    Mc3Backdrop(rememberRawImage("mc3_home_bg"), streaks = 6) {
        Mc3Panel(Modifier.fillMaxHeight().width(340.dp)) {
            Text(stringResource(R.string.mc3_logo_line1), style = Mc3Logo)
            Text(stringResource(R.string.mc3_logo_line2), style = Mc3Type.button.copy(color = Mc3Colors.bloodSoft))
            Spacer(Modifier.height(32.dp))
            // Play and Settings work only while idle at HOME, so they are disabled during
            // VALIDATING; Exit stays enabled in every stage.
            val idle = state.stage == Mc3Stage.HOME
            Mc3Button(stringResource(R.string.mc3_play), PlayClick(vm), Modifier.fillMaxWidth(), primary = true, enabled = idle)
            Spacer(Modifier.height(12.dp))
            Mc3Button(stringResource(R.string.mc3_settings), onSettings, Modifier.fillMaxWidth(), enabled = idle)
            Spacer(Modifier.height(12.dp))
            Mc3Button(stringResource(R.string.mc3_exit), onExit, Modifier.fillMaxWidth())
            Spacer(Modifier.height(32.dp))
            Mc3FolderStatus(state.folderLabel)
            if (state.stage == Mc3Stage.VALIDATING) Mc3Note(stringResource(R.string.mc3_validating))
            state.success?.let { Mc3Note(it) }
        }
        // The error panel is drawn inside the backdrop, aligned to the right edge beside the menu
        // panel, and stays until the view model clears `error`.
        state.error?.let { error ->
            Mc3Panel(Modifier.align(Alignment.CenterEnd).padding(24.dp).width(360.dp)) {
                Text(stringResource(R.string.mc3_error_title), style = Mc3Type.button.copy(color = Mc3Colors.bloodSoft))
                Spacer(Modifier.height(8.dp))
                Text(error.message, style = Mc3Body)
                Spacer(Modifier.height(16.dp))
                // Retry calls `onPlayClicked` directly, so whatever that does on a fresh Play
                // happens again here.
                Mc3Button(stringResource(R.string.mc3_retry), vm::onPlayClicked, Modifier.fillMaxWidth(), primary = true)
                if (error.offerFolderPick) {
                    Spacer(Modifier.height(8.dp))
                    // The error carries whether play should follow the pick, and that flag goes
                    // with the request.
                    Mc3Button(stringResource(R.string.mc3_choose_folder), { vm.requestPick(error.playAfterPick) }, Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(8.dp))
                Mc3Button(stringResource(R.string.mc3_close), vm::dismissError, Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * The phase is progress times five, cut down to an index: 0.5 gives 2.5, so phase 3; 0.99 gives 4;
 * 1.0 gives 5, held at the last index 4.
 */
@Composable
private fun Mc3LoadingScreen(vm: Mc3ViewModel, state: Mc3State) {
    // Five phases share the 30 s intro evenly; the last one holds until the launch.
    val phase = (state.progress * PHASES.size).toInt().coerceIn(0, PHASES.lastIndex)
    Mc3Backdrop(rememberRawImage("mc3_loading_bg"), streaks = 12) {
        Column(
            Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each phase pairs a title string (first) with a subtitle string (second).
            Text(stringResource(PHASES[phase].first), style = Mc3Type.button)
            Text(stringResource(PHASES[phase].second), style = Mc3Body)
            Mc3ProgressBar(state.progress, Modifier.fillMaxWidth())
            // Cancel hands the click to `vm.cancelSequence()` through `CancelClick`.
            Mc3Button(stringResource(R.string.mc3_cancel), CancelClick(vm))
        }
    }
}

/** The linked folder, or that there is none. */
@Composable
internal fun Mc3FolderStatus(label: String?) {
    Text(stringResource(R.string.mc3_folder_title), style = Mc3Type.button.copy(fontSize = 13.sp))
    // A linked folder shows the status string plus the label beneath it; no folder shows only the
    // "none" string.
    Text(stringResource(if (label != null) R.string.mc3_folder_status else R.string.mc3_folder_none), style = Mc3Body)
    label?.let { Text(it, style = Mc3Body.copy(color = Mc3Colors.steel)) }
}

@Composable
internal fun Mc3Note(text: String) {
    Text(text, Modifier.padding(top = 12.dp), style = Mc3Body.copy(color = Mc3Colors.bloodSoft))
}

/** Opens the SAF folder picker whenever the view model asks for it; the pick goes back to it. */
@Composable
internal fun Mc3FolderPicker(vm: Mc3ViewModel, asked: Boolean) {
    // The picked tree URI, or null when the user backs out of the picker, goes straight to
    // `onFolderPicked`.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree(), vm::onFolderPicked)
    LaunchedEffect(asked) {
        if (!asked) return@LaunchedEffect
        // Consumed first, so a recomposition does not open a second picker.
        vm.pickConsumed()
        // Null means no starting folder is suggested to the picker.
        picker.launch(null)
    }
}

/**
 * The MC3 screens' lifecycle: music follows resume and pause, a stop ends a running sequence, and
 * a launch request goes to [onLaunch], whose error message (null when it started) goes back.
 */
@Composable
fun Mc3Effects(vm: Mc3ViewModel, onLaunch: (Game) -> String?) {
    // Music resumes on every resume; the returned result runs when the screen pauses or this
    // effect leaves composition.
    LifecycleResumeEffect(vm) {
        vm.music.resume()
        PauseMusicOnPause(this, vm)
    }
    // On stop, or when this effect leaves composition, the view model's `onStopped` runs.
    LifecycleStartEffect(vm) { EndSequenceOnStop(this, vm) }
    val state by vm.state.collectAsStateWithLifecycle()
    // Keyed by the game, so the effect starts once for each new launch request; consuming it first
    // clears `launch` before `onLaunch` runs, and a non-null error message goes back to
    // `onLaunchFailed`.
    state.launch?.let { game ->
        LaunchedEffect(game) {
            vm.consumeLaunch()
            onLaunch(game)?.let(vm::onLaunchFailed)
        }
    }
}

/** Hides the system bars while [enabled]; a swipe shows them for a moment. */
@Composable
fun Mc3Immersive(enabled: Boolean) {
    val view = LocalView.current
    DisposableEffect(enabled) {
        // With no activity behind the view, the window is left untouched.
        view.context.activity()?.window?.let { window ->
            val bars = WindowCompat.getInsetsController(window, view)
            // Set on every run, so bars hidden here come back briefly on a swipe and hide again.
            bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            if (enabled) bars.hide(WindowInsetsCompat.Type.systemBars()) else bars.show(WindowInsetsCompat.Type.systemBars())
        }
        // Nothing is undone on disposal: the bars stay as last set until the next run with a
        // changed `enabled` sets them again.
        ImmersiveNoCleanup()
    }
}

/** The activity behind a context, through any wrappers (the app language wraps it). */
internal fun Context.activity(): Activity? {
    var context = this
    // Wrappers are peeled one layer at a time until an Activity turns up; a context that is
    // neither an Activity nor a wrapper ends the loop and gives null.
    while (context !is Activity && context is ContextWrapper) context = context.baseContext
    return context as? Activity
}

/**
 * The order matters: the loading screen picks an entry by index from progress, first to last.
 */
private val PHASES = listOf(
    R.string.mc3_phase1_title to R.string.mc3_phase1_sub,
    R.string.mc3_phase2_title to R.string.mc3_phase2_sub,
    R.string.mc3_phase3_title to R.string.mc3_phase3_sub,
    R.string.mc3_phase4_title to R.string.mc3_phase4_sub,
    R.string.mc3_phase5_title to R.string.mc3_phase5_sub,
)

/**
 * The logo style is used only here; the body style is internal because other MC3 screens share it.
 */
private val Mc3Logo = TextStyle(color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Black, letterSpacing = 4.sp)
internal val Mc3Body = TextStyle(color = Color(0xFFD0D0D0), fontSize = 14.sp)
