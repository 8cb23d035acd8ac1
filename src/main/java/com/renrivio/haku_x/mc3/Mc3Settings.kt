/*
 * Builds the launcher settings screen from remembered copies of the AppPrefs values, each seeded
 * once when the screen enters composition. Every control updates its local state and writes the
 * same value to AppPrefs in one handler, so the screen redraws and the setting is saved together.
 * Music, the games folder and the success notice come from the view model's state instead, and
 * change through its methods. Mc3Row lays out each line, Mc3Switch and Mc3ChoiceRow build on it,
 * and a choice row opens a ChoiceDialog listing value-label pairs such as ASPECTS.
 */
package com.renrivio.haku_x.mc3

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.ui.common.ChoiceDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The launcher's settings: graphics, controls, advanced (GPU driver, the full library) and the
 * launcher itself (music, language, games folder). Each change is written to AppPrefs at once,
 * as the global settings do.
 */
@Composable
fun Mc3SettingsScreen(
    vm: Mc3ViewModel,
    onBack: () -> Unit,
    onControls: () -> Unit,
    onControllers: () -> Unit,
    onGpuDriver: () -> Unit,
    onLibrary: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered without a key, so one AppPrefs serves every recomposition of this screen.
    val prefs = remember { AppPrefs(context) }
    val state by vm.state.collectAsStateWithLifecycle()
    // The picker follows the pickerShown flag; the folder button at the bottom calls
    // vm.requestPick(false).
    Mc3FolderPicker(vm, state.pickerShown)
    // A "folder saved" notice belongs to this visit only.
    DisposableEffect(vm) { ClearNoticeOnDispose(vm) }
    // Read again after each pick, which changes the label.
    val place by produceState<String?>(null, state.folderLabel) { value = withContext(Dispatchers.IO) { vm.readyFolderPlace() } }
    // Remembered without a key, so the label is worked out once and is read again only when this
    // screen is composed afresh.
    val gpu = remember { gpuLabel(context) }
    // Mali runs without the heavy effects, so their switches are not offered there.
    val light = remember { GpuDriverHelper.maliLightMode() }
    // The list runs from 1 to the maximum inclusive; a maximum of 3 gives [1, 2, 3]. The maximum
    // must be at least 1, because an empty list would make scales.last() below fail.
    val scales = remember { (1..GpuDriverHelper.maxRenderScale()).toList() }
    // A saved scale above what this device offers is shown as the highest one: saved 4 with a
    // maximum of 3 shows 3. The stored pref keeps 4 until the user picks a value.
    var scale by remember { mutableIntStateOf(prefs.renderScale.coerceAtMost(scales.last())) }
    // Each of these copies is read from AppPrefs only once, so changes written to the prefs from
    // elsewhere don't appear until the screen is composed again.
    var aspect by remember { mutableStateOf(prefs.aspectRatio) }
    var format by remember { mutableStateOf(prefs.screenFormat) }
    var upscale by remember { mutableStateOf(prefs.upscaleFilter) }
    var uncapped by remember { mutableStateOf(prefs.uncapped) }
    var fxaa by remember { mutableStateOf(prefs.fxaa) }
    var asyncShaders by remember { mutableStateOf(prefs.asyncShaders) }
    var prebuild by remember { mutableStateOf(prefs.prebuildShaders) }
    var fps by remember { mutableStateOf(prefs.showFps) }
    var p480 by remember { mutableStateOf(prefs.video480p) }
    var p720 by remember { mutableStateOf(prefs.video720p) }
    var i1080 by remember { mutableStateOf(prefs.video1080i) }
    var pal60 by remember { mutableStateOf(prefs.pal60) }

    Mc3Backdrop(rememberRawImage("mc3_home_bg"), streaks = 3) {
        // The panel fills the height but is at most 560 dp wide.
        Mc3Panel(Modifier.fillMaxHeight().widthIn(max = 560.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Mc3Button(stringResource(R.string.mc3_back), onBack)
                Spacer(Modifier.width(16.dp))
                Text(stringResource(R.string.mc3_settings_title), style = Mc3Type.button)
            }

            Mc3Heading(stringResource(R.string.mc3_cat_graphics))
            Text(stringResource(R.string.mc3_applies_next), style = Mc3Body)
            if (light) Mc3Note(stringResource(R.string.mc3_gpu_mali_warning))
            Mc3ChoiceRow(stringResource(R.string.mc3_scale),
                scales.map { it to if (it == 1) stringResource(R.string.mc3_scale_native) else "${it}x" }, scale) {
                scale = it
                prefs.renderScale = it
            }
            // The row shows the label whose value matches the stored one. A stored value missing
            // from ASPECTS leaves the row without a description.
            Mc3ChoiceRow(stringResource(R.string.mc3_aspect), ASPECTS.map { it.first to stringResource(it.second) }, aspect) {
                aspect = it
                prefs.aspectRatio = it
            }
            Mc3ChoiceRow(stringResource(R.string.mc3_screen_format), FORMATS.map { it.first to stringResource(it.second) }, format) {
                format = it
                prefs.screenFormat = it
            }
            // Hiding these controls leaves their stored prefs as they were; nothing here resets
            // them in light mode.
            if (!light) {
                Mc3ChoiceRow(stringResource(R.string.mc3_upscale), UPSCALERS.map { it.first to stringResource(it.second) }, upscale) {
                    upscale = it
                    prefs.upscaleFilter = it
                }
                // Each switch sets its local state first so it redraws, then saves the same value.
                Mc3Switch(stringResource(R.string.mc3_uncap), stringResource(R.string.mc3_uncap_desc), uncapped) { uncapped = it; prefs.uncapped = it }
                Mc3Switch(stringResource(R.string.mc3_fxaa), stringResource(R.string.mc3_fxaa_desc), fxaa) { fxaa = it; prefs.fxaa = it }
            }
            Mc3Switch(stringResource(R.string.mc3_async), stringResource(R.string.mc3_async_desc), asyncShaders) { asyncShaders = it; prefs.asyncShaders = it }
            Mc3Switch(stringResource(R.string.mc3_prebuild), stringResource(R.string.mc3_prebuild_desc), prebuild) { prebuild = it; prefs.prebuildShaders = it }
            Mc3Switch(stringResource(R.string.mc3_fps), stringResource(R.string.mc3_fps_desc), fps) { fps = it; prefs.showFps = it }
            Mc3Switch(stringResource(R.string.mc3_480p), stringResource(R.string.mc3_480p_desc), p480) { p480 = it; prefs.video480p = it }
            Mc3Switch(stringResource(R.string.mc3_720p), stringResource(R.string.mc3_720p_desc), p720) { p720 = it; prefs.video720p = it }
            Mc3Switch(stringResource(R.string.mc3_1080i), stringResource(R.string.mc3_1080i_desc), i1080) { i1080 = it; prefs.video1080i = it }
            Mc3Switch(stringResource(R.string.mc3_pal60), stringResource(R.string.mc3_pal60_desc), pal60) { pal60 = it; prefs.pal60 = it }

            Mc3Heading(stringResource(R.string.mc3_cat_controls))
            // These rows only navigate through the caller's callbacks and hold no value
            // themselves.
            Mc3Row(stringResource(R.string.mc3_touch_title), stringResource(R.string.mc3_touch_desc), Modifier.clickable(onClick = onControls))
            Mc3Row(stringResource(R.string.mc3_pads_title), stringResource(R.string.mc3_pads_desc), Modifier.clickable(onClick = onControllers))

            Mc3Heading(stringResource(R.string.mc3_cat_advanced))
            Mc3Row(stringResource(R.string.mc3_gpu), gpu, Modifier.clickable(onClick = onGpuDriver))
            // The library row has no description line.
            Mc3Row(stringResource(R.string.mc3_library), null, Modifier.clickable(onClick = onLibrary))

            Mc3Heading(stringResource(R.string.mc3_section_launcher))
            // The switch is offered even without a music file; its description says there is none.
            val musicPresent = remember { Mc3Assets.has(context, "mc3_music") }
            // Music on or off lives in the view model's state and is changed through
            // setMusicEnabled, not by writing AppPrefs here.
            Mc3Switch(stringResource(R.string.mc3_music),
                stringResource(if (musicPresent) R.string.mc3_music_present else R.string.mc3_music_missing), state.musicOn, vm::setMusicEnabled)
            // The current language is remembered once; picking a new one recreates the activity,
            // which builds this screen again.
            Mc3ChoiceRow(stringResource(R.string.mc3_language), Lang.CODES.map { it to Lang.nameOf(it) }, remember { Lang.current(context) }) {
                // The choice is saved before the activity is recreated, so the new activity reads
                // it.
                Lang.save(context, it)
                // The activity wraps its context in the language when it is made, so it is made again.
                context.activity()?.recreate()
            }
            Spacer(Modifier.height(16.dp))
            // place stays null until the IO read finishes, so the status and the button first show
            // the no-folder case.
            Mc3FolderStatus(place)
            Mc3Button(stringResource(if (place != null) R.string.mc3_change_folder else R.string.mc3_choose_folder),
                { vm.requestPick(false) }, Modifier.padding(top = 12.dp))
            // The success notice comes from the view model and is cleared by the effect that runs
            // when the screen leaves composition.
            state.success?.let { Mc3Note(it) }
        }
    }
}

/** The driver in use, or why none can be chosen. */
private fun gpuLabel(context: Context): String {
    // The helper is initialised before it is asked about driver loading or the active driver.
    GpuDriverHelper.init(context)
    if (!GpuDriverHelper.supportsCustomDriverLoading()) return context.getString(R.string.mc3_gpu_unsupported)
    // Three outcomes: custom drivers unsupported, no active driver (the system one), or an active
    // driver. An active driver without a name is labelled as custom.
    val active = GpuDriverHelper.getActiveDriver() ?: return context.getString(R.string.mc3_gpu_system)
    return active.name ?: context.getString(R.string.mc3_gpu_custom)
}

@Composable
private fun Mc3Heading(text: String) {
    Text(text, Modifier.padding(top = 24.dp, bottom = 4.dp), style = Mc3Type.button.copy(color = Mc3Colors.bloodSoft))
}

/** A settings line: title, an optional description and what sits at its end. */
@Composable
private fun Mc3Row(title: String, description: String?, modifier: Modifier, end: @Composable () -> Unit = {}) {
    // The caller's modifier is applied first, so its click or toggle covers the whole padded line.
    Row(modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets the text take the leftover width and pushes end() to the line's far edge.
        Column(Modifier.weight(1f)) {
            Text(title, style = Mc3Body.copy(color = Mc3Colors.steel))
            description?.let { Text(it, style = Mc3Body) }
        }
        end()
    }
}

/** A switch line; the whole line toggles, so one D-pad press does it. */
@Composable
private fun Mc3Switch(title: String, description: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    Mc3Row(title, description, Modifier.toggleable(checked, role = Role.Switch, onValueChange = onChange)) {
        // A null onCheckedChange leaves the Switch as a display only, so the row is the single
        // focus and input target.
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A line showing the current choice; clicking it opens the list. */
@Composable
private fun <T> Mc3ChoiceRow(title: String, choices: List<Pair<T, String>>, value: T, onPick: (T) -> Unit) {
    // Each choice row keeps its own open flag, so only the row that was clicked shows its dialog.
    var open by remember { mutableStateOf(false) }
    Mc3Row(title, choices.firstOrNull { it.first == value }?.second, Modifier.clickable { open = true })
    // A pick closes the dialog before reporting the value. Dismissing closes it without calling
    // onPick.
    if (open) ChoiceDialog(title, choices, value, onPick = { open = false; onPick(it) }, onClose = { open = false })
}

// The values AppPrefs stores, with their labels.
private val ASPECTS = listOf("auto" to R.string.mc3_aspect_auto, "4:3" to R.string.mc3_aspect_4_3,
    "16:9" to R.string.mc3_aspect_16_9, "stretch" to R.string.mc3_aspect_stretch)
/**
 * The first string of each pair is the value stored in AppPrefs and matched by Mc3ChoiceRow.
 * Renaming it would leave already saved values without a label.
 */
private val FORMATS = listOf("normal" to R.string.mc3_format_normal, "letterbox" to R.string.mc3_format_letterbox,
    "widescreen" to R.string.mc3_format_widescreen)
private val UPSCALERS = listOf("bilinear" to R.string.mc3_upscale_bilinear, "sgsr" to R.string.mc3_upscale_sgsr)
