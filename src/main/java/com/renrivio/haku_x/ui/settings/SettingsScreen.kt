/*
 * Builds the settings screen as one scrolling column of sectioned rows, with a separate dialog for
 * each multi-choice setting and a confirm dialog for removing a games folder. Each setting has its
 * own remembered state, seeded once from AppPrefs. Switches and dialog picks write that state for
 * the redraw and then persist the same value to prefs. The games folder list is re-read from prefs
 * after every change rather than edited in place. The theme is the exception: it is read from the
 * AppTheme.mode flow and changed only through AppTheme.set.
 */
package com.renrivio.haku_x.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.BuildConfig
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.ChoiceDialog
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.common.DeleteButton
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.common.SwitchItem
import com.renrivio.haku_x.ui.theme.AppTheme
import com.renrivio.haku_x.ui.theme.appInDarkTheme
import com.renrivio.haku_x.ui.update.UpdateDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Theme mode keys, in the order the theme dialog lists them; each is shown through themeLabel.
 */
val THEMES: List<String> = listOf("system", "light", "dark")
// Each console language's name, written in that language.
val LANGUAGE_NAMES: Map<String, String> = mapOf(
    "en" to "English", "ja" to "日本語", "de" to "Deutsch", "fr" to "Français", "es" to "Español",
    "it" to "Italiano", "ko" to "한국어", "zh" to "中文（繁體）", "pt" to "Português"
)

/**
 * The screen only calls its navigation callbacks; leaving the screen and opening the sub-screens
 * are handled by the caller.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onEditControls: () -> Unit,
    onControllers: () -> Unit,
    onHardDisk: () -> Unit,
    onGpuDriver: () -> Unit,
    onMigrate: () -> Unit
) {
    val context = LocalContext.current
    // Remembered so one AppPrefs instance serves the whole time the screen is in composition,
    // instead of a new one on each recomposition.
    val prefs = remember { AppPrefs(context) }
    // Starts false, so the migrate row stays hidden until the check on the IO dispatcher finishes;
    // with no keys, produceState runs the check only once.
    val previous by produceState(false) {
        value = withContext(Dispatchers.IO) { HasPreviousVersion(context).invoke(this) }
    }
    // Scope for the update check; it is bound to the composition, so a check still running is
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Kept as a State object as well as a delegated var, because handleFolderPicked is given the
    // object itself and writes the new list through it.
    val foldersState = remember { mutableStateOf(prefs.gamesFolders) }
    var folders by foldersState
    // Non-null while a folder is being replaced, so the picker result swaps that folder instead of
    // adding one; passed as an object for the same reason as foldersState.
    val replacingState = remember { mutableStateOf<Uri?>(null) }
    var replacing by replacingState
    // A non-null value opens the remove confirmation for that folder.
    var removing by remember { mutableStateOf<Uri?>(null) }
    // These values are read from prefs only when the screen first composes; after that, each one
    // changes only through its own row or dialog.
    var uncapped by remember { mutableStateOf(prefs.uncapped) }
    var asyncShaders by remember { mutableStateOf(prefs.asyncShaders) }
    var prebuildShaders by remember { mutableStateOf(prefs.prebuildShaders) }
    var showFps by remember { mutableStateOf(prefs.showFps) }
    var showHitches by remember { mutableStateOf(prefs.showHitches) }
    // Clamped to the GPU helper's maximum, so a stored scale above it is shown and selected as
    // that maximum, while the stored value stays unchanged until a new level is picked.
    var scale by remember { mutableIntStateOf(prefs.renderScale.coerceAtMost(GpuDriverHelper.maxRenderScale())) }
    var aspect by remember { mutableStateOf(prefs.aspectRatio) }
    var fxaa by remember { mutableStateOf(prefs.fxaa) }
    var upscale by remember { mutableStateOf(prefs.upscaleFilter) }
    var upscaleDialog by remember { mutableStateOf(false) }
    var format by remember { mutableStateOf(prefs.screenFormat) }
    var p480 by remember { mutableStateOf(prefs.video480p) }
    var p720 by remember { mutableStateOf(prefs.video720p) }
    var i1080 by remember { mutableStateOf(prefs.video1080i) }
    var pal60 by remember { mutableStateOf(prefs.pal60) }
    var avPack by remember { mutableStateOf(prefs.avPack) }
    var language by remember { mutableStateOf(prefs.language) }
    var languageDialog by remember { mutableStateOf(false) }
    // Null follows the phone's clock; otherwise it is a millisecond offset added to the current
    // time.
    var clockOffset by remember { mutableStateOf(prefs.clockOffset) }
    var clockDialog by remember { mutableStateOf(false) }
    // Passed as objects, like foldersState, so CheckForUpdate can read and write the checking flag
    // and the found release.
    val checkingState = remember { mutableStateOf(false) }
    var updateChecking by checkingState
    val releaseState = remember { mutableStateOf<Updates.Release?>(null) }
    var updateRelease by releaseState
    var formatDialog by remember { mutableStateOf(false) }
    var cableDialog by remember { mutableStateOf(false) }
    var aspectDialog by remember { mutableStateOf(false) }
    // Computed once when the screen enters composition, not on each recomposition.
    val driver = remember { driverLabel(context) }
    var scaleDialog by remember { mutableStateOf(false) }
    // The theme comes from the shared flow, so this row follows changes made by AppTheme.set
    // without a local copy.
    val theme by AppTheme.mode.collectAsState()
    var themeDialog by remember { mutableStateOf(false) }
    // Passed to the clock picker so it matches the app's current light or dark look.
    val dark = appInDarkTheme()
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        // Takes the grant, swaps a folder being replaced in place (releasing its grant) or adds
        // the new one, then re-reads the list from prefs.
        handleFolderPicked(context, prefs, replacingState, foldersState, uri)
    }
    // One host, shared by SubScreen, which shows the messages, and by the update check, which
    // posts them.
    val snackbar = remember { SnackbarHostState() }

    // The scaffold padding is applied before the scroll and the 16 dp padding after it, so the
    // content scrolls inside the area the top bar leaves free.
    SubScreen(title = stringResource(R.string.settings_title), onBack = onBack, snackbarHostState = snackbar) { padding -> Column(modifier = Modifier
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(16.dp)) {
                SettingsSection(stringResource(R.string.settings_library))
                // The index and list size let each row disable the arrow that would move it past
                // either end; replace sets replacing before it launches the picker, so the result
                // knows which folder to swap.
                folders.forEachIndexed { index, folder ->
                    GamesFolderRow(context, folder, index, folders.size,
                        onReplace = { replacing = folder; pickFolder.launch(null) },
                        onMove = { up ->
                            prefs.moveGamesFolder(folder, up)
                            folders = prefs.gamesFolders
                        },
                        onRemove = { removing = folder })
                }
                // Launches the picker without setting replacing.
                Button(
                    onClick = { pickFolder.launch(null) },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(stringResource(R.string.settings_games_folder_add)) }
                SettingsItem(stringResource(R.string.settings_controls_edit), onClick = onEditControls)
                SettingsItem(stringResource(R.string.settings_controllers), onClick = onControllers)

                SettingsSection(stringResource(R.string.settings_display))
                // Shows the mode collected from AppTheme, not a value read from prefs.
                ChoiceRow(stringResource(R.string.settings_theme), stringResource(themeLabel(theme)), onClick = { themeDialog = true })
                // Each switch sets its state first, for an immediate redraw, and then persists the
                // same value.
                // Mali light mode forces uncap, FXAA and the upscale filter (see RunSettings), so
                // their rows are hidden there; the stored values stay as they were.
                val light = remember { GpuDriverHelper.maliLightMode() }
                // Hidden in Mali light mode; in that case the stored value is neither shown nor
                // changed here.
                if (!light) SwitchRow(stringResource(R.string.settings_uncap), stringResource(R.string.settings_uncap_hint), uncapped) {
                    uncapped = it
                    prefs.uncapped = it
                }
                ChoiceRow(stringResource(R.string.settings_aspect),
                    stringResource(aspectLabel(aspect)),
                    onClick = { aspectDialog = true })
                SwitchRow(stringResource(R.string.settings_fps), stringResource(R.string.settings_fps_hint), showFps) {
                    showFps = it
                    prefs.showFps = it
                }
                // The hitch lines are a debugging aid: the row and their display are debug-only.
                if (BuildConfig.DEBUG) SwitchRow(stringResource(R.string.settings_hitches), stringResource(R.string.settings_hitches_hint), showHitches) {
                    showHitches = it
                    prefs.showHitches = it
                }

                SettingsSection(stringResource(R.string.settings_system))
                if (previous) SettingsItem(stringResource(R.string.settings_migrate), onClick = onMigrate)
                SettingsItem(stringResource(R.string.settings_hard_disk), onClick = onHardDisk)
                // languageLabel already returns a string, so no stringResource wrap is needed.
                ChoiceRow(stringResource(R.string.settings_language), languageLabel(language), onClick = { languageDialog = true })
                // The row shows only which mode is active, not the adjusted time.
                ChoiceRow(stringResource(R.string.settings_clock), stringResource(if (clockOffset == null) R.string.settings_clock_phone else R.string.settings_clock_set_pick), onClick = { clockDialog = true })
                // Takes prefs directly and reads and writes the network settings itself.
                NetworkSettings(prefs)

                SettingsSection(stringResource(R.string.settings_video_output))
                ChoiceRow(stringResource(R.string.settings_screen_format), stringResource(formatLabel(format)), onClick = { formatDialog = true })
                // The four output switches follow the same pattern: state first, then prefs.
                SwitchRow(stringResource(R.string.settings_480p), stringResource(R.string.settings_480p_hint), p480, { p480 = it; prefs.video480p = it })
                SwitchRow(stringResource(R.string.settings_720p), stringResource(R.string.settings_720p_hint), p720, { p720 = it; prefs.video720p = it })
                SwitchRow(stringResource(R.string.settings_1080i), stringResource(R.string.settings_1080i_hint), i1080, { i1080 = it; prefs.video1080i = it })
                SwitchRow(stringResource(R.string.settings_pal60), stringResource(R.string.settings_pal60_hint), pal60, { pal60 = it; prefs.pal60 = it })
                ChoiceRow(stringResource(R.string.settings_av_cable), stringResource(cableLabel(avPack)), onClick = { cableDialog = true })

                SettingsSection(stringResource(R.string.settings_rendering))
                // scaleLabel builds its text itself, so unlike the other labels it is not passed
                // through stringResource.
                ChoiceRow(stringResource(R.string.settings_scale),
                    scaleLabel(scale),
                    onClick = { scaleDialog = true })
                // Together with the upscale row below, hidden in Mali light mode, like the uncap
                // row.
                if (!light) SwitchRow(stringResource(R.string.settings_fxaa), stringResource(R.string.settings_fxaa_hint), fxaa, { fxaa = it; prefs.fxaa = it })
                if (!light) ChoiceRow(stringResource(R.string.settings_upscale), stringResource(upscaleLabel(upscale)), onClick = { upscaleDialog = true })
                SwitchRow(stringResource(R.string.settings_async_shaders), stringResource(R.string.settings_async_shaders_hint), asyncShaders) {
                    asyncShaders = it
                    prefs.asyncShaders = it
                }
                SwitchRow(stringResource(R.string.settings_prebuild_shaders), stringResource(R.string.settings_prebuild_shaders_hint), prebuildShaders) {
                    prebuildShaders = it
                    prefs.prebuildShaders = it
                }
                // The summary is the driver label computed once above.
                SettingsItem(stringResource(R.string.settings_gpu_driver), driver, onClick = onGpuDriver)

                // Disabled while a check runs, so a second tap cannot start a parallel check; the
                // summary switches to the checking text at the same time.
                SettingsItem(stringResource(R.string.settings_update_check),
                    stringResource(if (updateChecking) R.string.update_checking else R.string.settings_update_check_summary),
                    enabled = !updateChecking,
                    onClick = {
                        scope.launch {
                            // Set before the check starts, so the row is disabled and relabelled
                            // right away, not only after the first suspension.
                            updateChecking = true
                            // A newer release is held so the update dialog opens for it; up to
                            // date and a failed check each get a snackbar.
                            CheckForUpdate(context, checkingState, snackbar, scope, releaseState).invoke(this)
                        }
                    })
                // Leaves space under the last row at the end of the scroll.
                Spacer(Modifier.height(24.dp))
            }
    }

    // Each choice dialog is shown while its flag is true; picking writes the state, persists the
    // value and clears the flag, while closing only clears the flag.
    if (languageDialog) {
        ChoiceDialog(
            title = stringResource(R.string.settings_language),
            choices = LANGUAGES.map { code -> code to languageLabel(code) },
            selected = language,
            onPick = { code ->
                language = code
                prefs.language = code
                languageDialog = false
            },
            onClose = { languageDialog = false }
        )
    }

    // Copied to a local val so it can be smart-cast to non-null, which the delegated property does
    // not allow; dismissing clears the release and so hides the dialog.
    val release = updateRelease
    if (release != null) {
        UpdateDialog(release, onDismiss = { updateRelease = null })
    }

    // Offer to follow the phone's clock or set the console's own.
    if (clockDialog) {
        // The dialog closes before the time picker opens. The picker is seeded with the currently
        // adjusted time (now plus the offset, or plain now if none is set), and the offset is
        // measured against the clock when the pick returns. For example, picking a time 3,600,000
        // ms ahead of now stores 3600000, so the console clock then runs one hour ahead.
        ChoiceDialog(
            title = stringResource(R.string.settings_clock),
            choices = listOf(
                false to stringResource(R.string.settings_clock_phone),
                true to stringResource(R.string.settings_clock_set_pick),
            ),
            selected = clockOffset != null,
            onPick = { set ->
            clockDialog = false
            if (!set) {
                // Clearing both the state and the pref returns to the phone's clock.
                clockOffset = null
                prefs.clockOffset = null
            } else pickClock(context, dark, System.currentTimeMillis() + (clockOffset ?: 0L)) { setAt ->
                val offset = setAt - System.currentTimeMillis()
                // The offset can be negative when a past time is picked.
                clockOffset = offset
                prefs.clockOffset = offset
            }
        },
        onClose = { clockDialog = false })
    }

    // The format dialog lists FORMATS, each with its label.
    if (formatDialog) {
        ChoiceDialog(
            title = stringResource(R.string.settings_screen_format),
            choices = FORMATS.map { mode -> mode to stringResource(formatLabel(mode)) },
            selected = format,
            onPick = { mode ->
                format = mode
                prefs.screenFormat = mode
                formatDialog = false
            },
            onClose = { formatDialog = false }
        )
    }

    // The cable dialog lists CABLES, each with its label.
    if (cableDialog) {
        ChoiceDialog(
            title = stringResource(R.string.settings_av_cable),
            choices = CABLES.map { kind -> kind to stringResource(cableLabel(kind)) },
            selected = avPack,
            onPick = { kind ->
                avPack = kind
                prefs.avPack = kind
                cableDialog = false
            },
            onClose = { cableDialog = false }
        )
    }

    // The aspect dialog lists ASPECTS, each with its label.
    if (aspectDialog) {
        ChoiceDialog(
            title = stringResource(R.string.settings_aspect),
            choices = ASPECTS.map { mode -> mode to stringResource(aspectLabel(mode)) },
            selected = aspect,
            onPick = { mode ->
                aspect = mode
                prefs.aspectRatio = mode
                aspectDialog = false
            },
            onClose = { aspectDialog = false }
        )
    }

    // The upscale dialog can only be opened from its row, which is hidden in Mali light mode.
    if (upscaleDialog) {
        ChoiceDialog(
            title = stringResource(R.string.settings_upscale),
            choices = UPSCALERS.map { filter -> filter to stringResource(upscaleLabel(filter)) },
            selected = upscale,
            onPick = { filter ->
                upscale = filter
                prefs.upscaleFilter = filter
                upscaleDialog = false
            },
            onClose = { upscaleDialog = false }
        )
    }

    // The level picked here is stored as it is; the clamp above is applied only when the screen
    // starts.
    if (scaleDialog) {
        ChoiceDialog(
            title = stringResource(R.string.settings_scale),
            choices = SCALES.map { it to scaleLabel(it) },
            selected = scale,
            onPick = { level ->
                scale = level
                prefs.renderScale = level
                scaleDialog = false
            },
            onClose = { scaleDialog = false }
        )
    }

    // No local state is written; the row reads its value again from AppTheme.mode.
    if (themeDialog) {
        ChoiceDialog(
            title = stringResource(R.string.settings_theme),
            choices = THEMES.map { mode -> mode to stringResource(themeLabel(mode)) },
            selected = theme,
            onPick = { mode ->
                themeDialog = false
                AppTheme.set(context, mode)
            },
            onClose = { themeDialog = false }
        )
    }

    // Confirm before forgetting a games folder.
    removing?.let { uri ->
        ConfirmDialog(
            title = stringResource(R.string.settings_games_folder_remove),
            text = stringResource(
                R.string.settings_games_folder_remove_text,
                Storage.folderPlace(context, uri)
            ),
            confirm = stringResource(R.string.settings_games_folder_remove_confirm),
            onConfirm = {
                removing = null
                prefs.removeGamesFolder(uri)
                Storage.releasePermission(context, uri)
                folders = prefs.gamesFolders
            },
            onDismiss = { removing = null }
        )
    }
}

/** A heading over a group of rows. */
@Composable
private fun SettingsSection(title: String) = Section(title)

/** A row that opens something; [summary] tells what, or what it stands at. */
@Composable
private fun SettingsItem(title: String, summary: String? = null, enabled: Boolean = true, onClick: () -> Unit) {
    // With no summary, supportingContent is null and the row has a single line; when enabled is
    // false, clicks are ignored.
    ListItem(
        headlineContent = { Text(title) },
        supportingContent = summary?.let { { Text(it) } },
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
    )
}

/** A row showing the current choice; clicking it opens the choice dialog. */
@Composable
private fun ChoiceRow(title: String, value: String, onClick: () -> Unit) = SettingsItem(title, value, onClick = onClick)

/**
 * Passes all four arguments straight to the shared SwitchItem.
 */
@Composable
private fun SwitchRow(title: String, hint: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    SwitchItem(title, hint, checked, onChange)

/**
 * One games folder: its name and where it lives; clicking it picks a replacement, the arrows move
 * it up or down the list, the bin asks before removing it.
 */
@Composable
private fun GamesFolderRow(
    context: Context,
    folder: Uri,
    index: Int,
    count: Int,
    onReplace: () -> Unit,
    onMove: (up: Boolean) -> Unit,
    onRemove: () -> Unit,
) {
    // Clicking anywhere on the row outside its trailing buttons replaces this folder.
    ListItem(
        headlineContent = { FolderLabel(context, folder) },
        supportingContent = { FolderPlace(context, folder) },
        trailingContent = {
            Row {
                // Disabled for the first folder, at index 0.
                IconButton(onClick = { onMove(true) }, enabled = index > 0) {
                    Icon(Icons.Filled.KeyboardArrowUp, stringResource(R.string.settings_games_folder_move_up))
                }
                // Disabled for the last folder; with 3 folders, index 2 fails the check 2 < 2.
                IconButton(onClick = { onMove(false) }, enabled = index < count - 1) {
                    Icon(Icons.Filled.KeyboardArrowDown, stringResource(R.string.settings_games_folder_move_down))
                }
                // Only calls onRemove, which opens the confirmation; nothing is removed until that
                // is confirmed.
                DeleteButton(onClick = onRemove, text = stringResource(R.string.settings_games_folder_remove))
            }
        },
        modifier = Modifier.clickable(onClick = onReplace),
    )
}
