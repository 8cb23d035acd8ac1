/*
 * Gives the settings screen small stateless helpers. Each change handler writes the new value to
 * the Compose state first, so the row redraws, and then to the matching AppPrefs property. Each
 * open handler only sets a dialog flag to true, and nothing here sets it back to false. The
 * composable texts read state values, so they recompose when that state changes.
 */
package com.renrivio.haku_x.ui.settings

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Updates

// Label texts shown beside the settings rows, click handlers that open the option
// dialogs, and change handlers that store a toggled preference.

fun onUncappedChange(prefs: AppPrefs, uncapped: MutableState<Boolean>, checked: Boolean) {
    // Both writes run with no rollback, so the switch and the stored preference agree only because
    // both lines run.
    uncapped.value = checked
    prefs.uncapped = checked
}

@Composable
fun ScaleDescription(scale: MutableIntState) {
    // Reading intValue here makes the text recompose when the scale changes. For example, a scale
    // of 2 fills the settings_scale_value placeholder with 2, and the next-start note is then
    // appended after ". ".
    Text(stringResource(R.string.settings_scale_value, scale.intValue) + ". " +
        stringResource(R.string.settings_applies_next_start),
    )
}

fun onShowFpsChange(prefs: AppPrefs, showFps: MutableState<Boolean>, checked: Boolean) {
    showFps.value = checked
    prefs.showFps = checked
}

fun onShowHitchesChange(prefs: AppPrefs, showHitches: MutableState<Boolean>, checked: Boolean) {
    showHitches.value = checked
    prefs.showHitches = checked
}

/**
 * Setting the flag when it is already true changes nothing, so repeated taps do not stack dialogs.
 */
fun openScaleDialog(scaleDialog: MutableState<Boolean>) {
    scaleDialog.value = true
}

fun onFxaaChange(prefs: AppPrefs, fxaa: MutableState<Boolean>, checked: Boolean) {
    fxaa.value = checked
    prefs.fxaa = checked
}

@Composable
fun AspectDescription(aspect: MutableState<String>) {
    // aspectLabel turns the stored string into a resource id, which stringResource then resolves.
    Text(stringResource(aspectLabel(aspect.value)) + ". " +
        stringResource(R.string.settings_applies_next_start),
    )
}

fun onAsyncShadersChange(prefs: AppPrefs, asyncShaders: MutableState<Boolean>, checked: Boolean) {
    asyncShaders.value = checked
    prefs.asyncShaders = checked
}

fun onPrebuildShadersChange(prefs: AppPrefs, prebuildShaders: MutableState<Boolean>, checked: Boolean) {
    prebuildShaders.value = checked
    prefs.prebuildShaders = checked
}

@Composable
fun UpscaleDescription(upscale: MutableState<String>) {
    // The text joins three parts: the value label, the upscale description, and the next-start
    // note.
    Text(stringResource(upscaleLabel(upscale.value)) + ". " +
        stringResource(R.string.settings_upscale_desc) + " " +
        stringResource(R.string.settings_applies_next_start),
    )
}

fun openAspectDialog(aspectDialog: MutableState<Boolean>) {
    aspectDialog.value = true
}

fun onPal60Change(prefs: AppPrefs, pal60: MutableState<Boolean>, checked: Boolean) {
    pal60.value = checked
    prefs.pal60 = checked
}

fun openUpscaleDialog(upscaleDialog: MutableState<Boolean>) {
    upscaleDialog.value = true
}

@Composable
fun FormatValueText(format: MutableState<String>) {
    Text(stringResource(formatLabel(format.value)))
}

/**
 * The parameter name and the preference name differ: the i1080 flag is stored in video1080i.
 */
fun on1080iChange(prefs: AppPrefs, i1080: MutableState<Boolean>, checked: Boolean) {
    i1080.value = checked
    prefs.video1080i = checked
}

fun on720pChange(prefs: AppPrefs, p720: MutableState<Boolean>, checked: Boolean) {
    p720.value = checked
    prefs.video720p = checked
}

fun on480pChange(prefs: AppPrefs, p480: MutableState<Boolean>, checked: Boolean) {
    p480.value = checked
    prefs.video480p = checked
}

fun openFormatDialog(formatDialog: MutableState<Boolean>) {
    formatDialog.value = true
}

@Composable
fun CableValueText(avPack: MutableState<String>) {
    Text(stringResource(cableLabel(avPack.value)))
}

fun openCableDialog(cableDialog: MutableState<Boolean>) {
    cableDialog.value = true
}

@Composable
fun LanguageDescription(language: MutableState<String>) {
    // languageLabel's result goes straight into the text without stringResource, so it yields text
    // rather than a resource id.
    Text(languageLabel(language.value) + ". " +
        stringResource(R.string.settings_language_desc),
    )
}

fun openLanguageDialog(languageDialog: MutableState<Boolean>) {
    languageDialog.value = true
}

@Composable
fun ClockDescription(clockOffset: MutableState<Long?>) {
    // clockOffset can be null, and that null is passed to clockLabel as it is.
    Text(clockLabel(clockOffset.value) + ". " +
        stringResource(R.string.settings_clock_desc),
    )
}

fun openClockDialog(clockDialog: MutableState<Boolean>) {
    clockDialog.value = true
}

@Composable
fun DriverText(driver: String) {
    Text(driver)
}

@Composable
fun ThemeLabelText(theme: State<String>) {
    // This takes a read-only State, so this helper can only show the theme and never change it.
    Text(stringResource(themeLabel(theme.value)))
}

@Composable
fun UpdateCheckText(context: Context, updateChecking: MutableState<Boolean>) {
    // While a check is running, the text shows the checking message. Otherwise it formats the
    // installed version into the description, and that version is read again on each
    // recomposition.
    Text(if (updateChecking.value) stringResource(R.string.settings_update_checking) else stringResource(R.string.settings_update_check_desc, Updates.installedVersion(context)))
}

fun openThemeDialog(themeDialog: MutableState<Boolean>) {
    themeDialog.value = true
}
