/*
 * Renders a scrollable settings screen in which most rows are bound to a local Compose state copy
 * of a preference on vm.prefs, and every change writes both the copy and the preference in the
 * same handler. Selection rows only raise a boolean flag, and the ChoiceDialog composed after the
 * Scaffold for that flag applies the pick and lowers it. Games folders come from a single
 * OpenDocumentTree launcher shared by the add and re-pick actions, with the replacing state
 * telling its result handler which entry to swap, while removing drives a confirmation dialog. The
 * update check runs in a remembered coroutine scope and either stores a release for UpdateDialog
 * or shows a snackbar; navigation rows just call the passed-in callbacks.
 */
package com.renrivio.haku_x.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.documentfile.provider.DocumentFile
import com.renrivio.haku_x.BuildConfig
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.ChoiceDialog
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SwitchItem
import com.renrivio.haku_x.ui.theme.AppTheme
import com.renrivio.haku_x.ui.theme.appInDarkTheme
import com.renrivio.haku_x.ui.update.UpdateDialog
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    vm: MainViewModel,
    onBack: () -> Unit,
    onEditControls: () -> Unit,
    onControllers: () -> Unit,
    onHardDisk: () -> Unit,
    onMigrate: () -> Unit,
    onGpuDriver: () -> Unit,
) {
    // The same context serves content resolver queries, the theme setter, the update check, the
    // clock picker and the folder labels.
    val context = LocalContext.current
    val prefs = vm.prefs
    // Tied to this composition, so a running update check is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // Games screen folders (SAF tree URIs)
    var folders by remember { mutableStateOf(prefs.gamesFolders) }
    // Non-null while the removal confirmation for that folder is showing; cleared on confirm or
    // dismiss.
    var removing by remember { mutableStateOf<Uri?>(null) }
    // The entry a pending folder pick should overwrite; null means the picked folder is added
    // instead.
    var replacing by remember { mutableStateOf<Uri?>(null) }
    // The launcher's input is the initial location for the picker, and a null result (picker
    // cancelled) leaves the list and prefs untouched.
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            try {
                // Only a read grant is requested, which matches the isReadPermission check used
                // when each row reports whether its grant persisted.
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: Exception) {
                // The grant stays valid for this session only.
            }
            // Read before the reset below, because the when needs the value that was set when the
            // pick started.
            val old = replacing
            // With [A, B, C], replacing B with D gives [A, D, C]; replacing B with C gives [A, C,
            // C], which distinct reduces to [A, C]; adding B again leaves [A, B, C].
            folders = when {
                // A folder listed already takes the replaced entry's place only once.
                old != null -> folders.map { if (it == old) uri else it }.distinct()
                // Picking a folder that is already listed is ignored rather than stored twice.
                uri in folders -> folders
                else -> folders + uri
            }
            // Cleared so that the next pick starts as an add unless a row sets it again.
            replacing = null
            // The whole list is written back after each change, so prefs always hold the list as
            // shown.
            prefs.gamesFolders = folders
        }
    }
    // Each dialog flag below opens its ChoiceDialog at the end of this function; the dialog's
    // select and dismiss handlers both lower it again.
    var themeDialog by remember { mutableStateOf(false) }
    // The theme the app runs with, as AppTheme publishes it.
    val theme by AppTheme.mode.collectAsState()
    // Each of these values is read from prefs once, on first composition, and from then on changes
    // only through this screen's handlers, so a preference changed elsewhere while the screen is
    // open is not reflected here.
    var uncapped by remember { mutableStateOf(prefs.uncapped) }
    var aspectDialog by remember { mutableStateOf(false) }
    var aspect by remember { mutableStateOf(prefs.aspectRatio) }
    var showFps by remember { mutableStateOf(prefs.showFps) }
    var showHitches by remember { mutableStateOf(prefs.showHitches) }
    // Whether data from a previous install is available for migration.
    val previous by produceState(initialValue = false) { value = HasPreviousVersion(context).invoke(this) }
    var languageDialog by remember { mutableStateOf(false) }
    var language by remember { mutableStateOf(prefs.language) }
    var clockDialog by remember { mutableStateOf(false) }
    var clockOffset by remember { mutableStateOf(prefs.clockOffset) }
    var formatDialog by remember { mutableStateOf(false) }
    var format by remember { mutableStateOf(prefs.screenFormat) }
    var p480 by remember { mutableStateOf(prefs.video480p) }
    var p720 by remember { mutableStateOf(prefs.video720p) }
    var i1080 by remember { mutableStateOf(prefs.video1080i) }
    var pal60 by remember { mutableStateOf(prefs.pal60) }
    var cableDialog by remember { mutableStateOf(false) }
    var avPack by remember { mutableStateOf(prefs.avPack) }
    var scaleDialog by remember { mutableStateOf(false) }
    // An Int state holder, so the scale is stored without boxing.
    var scale by remember { mutableIntStateOf(prefs.renderScale) }
    var fxaa by remember { mutableStateOf(prefs.fxaa) }
    var upscaleDialog by remember { mutableStateOf(false) }
    var upscale by remember { mutableStateOf(prefs.upscaleFilter) }
    var asyncShaders by remember { mutableStateOf(prefs.asyncShaders) }
    var prebuildShaders by remember { mutableStateOf(prefs.prebuildShaders) }
    // Read again on every recomposition rather than remembered.
    val driver = GpuDriverHelper.currentDriverName(context)
    // True while a check runs; it disables the update row and swaps its description for the
    // checking text.
    var updateChecking by remember { mutableStateOf(false) }
    // Non-null while UpdateDialog is shown; dismissing the dialog clears it.
    var updateRelease by remember { mutableStateOf<Updates.Release?>(null) }
    // Zero content insets mean the Scaffold padding passed to the column covers only its own bars.
    Scaffold(
        contentWindowInsets = WindowInsets(0),
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        ) {
            // ----- GAMES SCREEN FOLDERS -----
            Section(stringResource(R.string.settings_section_games))
            // One row per saved folder, in stored order, which is also the order in which the
            // replace logic keeps them.
            for (uri in folders) {
                // If the tree URI yields no DocumentFile or no name, the raw URI string is shown
                // instead.
                ListItem(
                    headlineContent = {
                        // Show the folder name rather than the opaque tree URI.
                        Text(DocumentFile.fromTreeUri(context, uri)?.name ?: uri.toString())
                    },
                    supportingContent = {
                        // A grant that was not persisted only lasts for this session.
                        val persisted = context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission }
                        Text(stringResource(
                            if (persisted) R.string.settings_games_folder_grant_persisted
                            else R.string.settings_games_folder_grant_session))
                    },
                    // Tapping an entry re-picks its location instead of removing and re-adding it.
                    modifier = Modifier.clickable { replacing = uri; pickFolder.launch(uri) },
                    // The last remaining folder cannot be removed.
                    trailingContent = if (folders.size > 1) {
                        {
                            // Only records the target; the folder is dropped later, after the
                            // ConfirmDialog is confirmed.
                            IconButton(onClick = { removing = uri }) {
                                Icon(Icons.Filled.Delete, contentDescription = stringResource(R.string.settings_games_folder_delete))
                            }
                        }
                    } else null,
                )
            }
            // Clears replacing so the pick is appended, and opens the picker at the last folder,
            // or with a null start location when the list is empty.
            ActionItem(
                title = stringResource(R.string.settings_games_folder_add),
                description = stringResource(R.string.settings_games_folder_add_desc),
                icon = Icons.Filled.Add,
                onClick = { replacing = null; pickFolder.launch(folders.lastOrNull()) },
            )

            // Controls
            Section(stringResource(R.string.settings_section_controls))
            // The controls rows hold no state and only hand off to the navigation callbacks.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_editcontrols)) },
                supportingContent = { Text(stringResource(R.string.settings_editcontrols_desc)) },
                modifier = Modifier.clickable(onClick = onEditControls),
            )
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_controllers)) },
                supportingContent = { Text(stringResource(R.string.settings_controllers_desc)) },
                modifier = Modifier.clickable(onClick = onControllers),
            )

            // Display
            Section(stringResource(R.string.settings_section_display))
            // The row shows the raw value's string form, whereas the dialog lists themeLabel
            // resources for each theme.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_theme)) },
                supportingContent = { Text(theme.toString()) },
                modifier = Modifier.clickable { themeDialog = true },
            )
            // Where maliLightMode returns true this switch is hidden, but the stored preference
            // keeps its value.
            if (!GpuDriverHelper.maliLightMode()) {
                SwitchItem(
                    title = stringResource(R.string.settings_uncap),
                    description = stringResource(R.string.settings_uncap_desc) + " " + stringResource(R.string.settings_applies_next_start),
                    checked = uncapped,
                    onChange = { uncapped = it; prefs.uncapped = it },
                )
            }
            // aspectLabel returns a string resource id, so both the row and the dialog resolve it
            // through stringResource.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_aspect)) },
                supportingContent = { Text(stringResource(aspectLabel(aspect))) },
                modifier = Modifier.clickable { aspectDialog = true },
            )
            // Saved to prefs the moment it is toggled, with no restart note, unlike the switches
            // that append the applies-next-start text.
            SwitchItem(
                title = stringResource(R.string.settings_show_fps),
                description = stringResource(R.string.settings_show_fps_desc),
                checked = showFps,
                onChange = { showFps = it; prefs.showFps = it },
            )
            // Offered only in debug builds; release builds still read the preference into
            // showHitches but never show a switch for it.
            if (BuildConfig.DEBUG) SwitchItem(
                title = stringResource(R.string.settings_show_hitches),
                description = stringResource(R.string.settings_show_hitches_desc),
                checked = showHitches,
                onChange = { showHitches = it; prefs.showHitches = it },
            )

            // Console
            Section(stringResource(R.string.settings_section_console))
            // Navigation only, like the other callback rows on this screen.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_hard_disk)) },
                supportingContent = { Text(stringResource(R.string.settings_hard_disk_desc)) },
                modifier = Modifier.clickable(onClick = onHardDisk),
            )
            // Hidden until the previous-install check has finished and found data.
            if (previous) {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.settings_migrate)) },
                    supportingContent = { Text(stringResource(R.string.settings_migrate_desc)) },
                    modifier = Modifier.clickable(onClick = onMigrate),
                )
            }
            // The row prints the stored language value as is, while the dialog labels each choice
            // with languageLabel.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_language)) },
                supportingContent = { Text(language) },
                modifier = Modifier.clickable { languageDialog = true },
            )
            // clockLabel receives the nullable offset, where null stands for following the phone's
            // clock.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_clock)) },
                supportingContent = { Text(clockLabel(clockOffset)) },
                modifier = Modifier.clickable { clockDialog = true },
            )
            // The network rows are composed by NetworkSettings and read and write prefs directly,
            // so this screen keeps no state for them.
            NetworkSettings(prefs)

            // Console video
            Section(stringResource(R.string.settings_section_console_video))
            Hint(stringResource(R.string.settings_console_video_desc))
            // formatLabel returns a resource id, resolved here and in the format dialog.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_format)) },
                supportingContent = { Text(stringResource(formatLabel(format))) },
                modifier = Modifier.clickable { formatDialog = true },
            )
            // The 480p, 720p, 1080i and PAL60 switches each write only their own preference; no
            // rule in this screen ties one to another.
            SwitchItem(
                title = stringResource(R.string.settings_480p),
                description = stringResource(R.string.settings_480p_desc),
                checked = p480,
                onChange = { p480 = it; prefs.video480p = it },
            )
            SwitchItem(
                title = stringResource(R.string.settings_720p),
                description = stringResource(R.string.settings_720p_desc),
                checked = p720,
                onChange = { p720 = it; prefs.video720p = it },
            )
            SwitchItem(
                title = stringResource(R.string.settings_1080i),
                description = stringResource(R.string.settings_1080i_desc),
                checked = i1080,
                onChange = { i1080 = it; prefs.video1080i = it },
            )
            SwitchItem(
                title = stringResource(R.string.settings_pal60),
                description = stringResource(R.string.settings_pal60_desc),
                checked = pal60,
                onChange = { pal60 = it; prefs.pal60 = it },
            )
            // The row prints the value's string form, while the cable dialog uses cableLabel
            // resources.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_cable)) },
                supportingContent = { Text(avPack.toString()) },
                modifier = Modifier.clickable { cableDialog = true },
            )

            // Graphics
            Section(stringResource(R.string.settings_section_graphics))
            // Shown as the multiplier followed by x, so a stored scale of 2 reads as 2x.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_scale)) },
                supportingContent = { Text("${scale}x") },
                modifier = Modifier.clickable { scaleDialog = true },
            )
            // FXAA and the upscale filter are hidden together whenever maliLightMode returns true.
            if (!GpuDriverHelper.maliLightMode()) {
                SwitchItem(
                    title = stringResource(R.string.settings_fxaa),
                    description = stringResource(R.string.settings_fxaa_desc) + " " + stringResource(R.string.settings_applies_next_start),
                    checked = fxaa,
                    onChange = { fxaa = it; prefs.fxaa = it },
                )
            }
            if (!GpuDriverHelper.maliLightMode()) {
                ListItem(
                    headlineContent = { Text(stringResource(R.string.settings_upscale)) },
                    supportingContent = { Text(upscale.toString()) },
                    modifier = Modifier.clickable { upscaleDialog = true },
                )
            }
            // Both shader switches are saved immediately but their description tells the user they
            // apply on the next start.
            SwitchItem(
                title = stringResource(R.string.settings_async_shaders),
                description = stringResource(R.string.settings_async_shaders_desc) + " " + stringResource(R.string.settings_applies_next_start),
                checked = asyncShaders,
                onChange = { asyncShaders = it; prefs.asyncShaders = it },
            )
            SwitchItem(
                title = stringResource(R.string.settings_prebuild_shaders),
                description = stringResource(R.string.settings_prebuild_shaders_desc) + " " + stringResource(R.string.settings_applies_next_start),
                checked = prebuildShaders,
                onChange = { prebuildShaders = it; prefs.prebuildShaders = it },
            )
            // The driver entry is only clickable where custom drivers can be loaded.
            val customDriver = remember { GpuDriverHelper.supportsCustomDriverLoading() }
            // The driver name is always shown; the row only responds to taps where custom driver
            // loading is supported.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_gpu_driver)) },
                supportingContent = { Text(driver) },
                modifier = Modifier.clickable(enabled = customDriver, onClick = onGpuDriver),
            )

            // Updates
            Section(stringResource(R.string.settings_section_updates))
            // The version comes from the package manager on each composition, with an empty string
            // when versionName is null.
            ListItem(
                headlineContent = { Text(stringResource(R.string.settings_check_updates)) },
                supportingContent = {
                    val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
                    Text(
                        if (updateChecking) stringResource(R.string.settings_update_checking)
                        else stringResource(R.string.settings_check_updates_desc, version)
                    )
                },
                modifier = Modifier.clickable(
                    enabled = !updateChecking,
                    onClick = {
                        updateChecking = true
                        scope.launch {
                            // Suspends inside the remembered scope; the row stays disabled until
                            // it returns, so only one check runs at a time.
                            val release = Updates.check(context)
                            // Reset before the result is handled, so the row is clickable again
                            // even while the snackbar is showing.
                            updateChecking = false
                            // A non-null release replaces the stored one and opens the update
                            // dialog. A null result keeps any earlier release and shows the "none"
                            // snackbar instead.
                            if (release != null) updateRelease = release
                            else snackbar.showSnackbar(context.getString(R.string.settings_update_none))
                        }
                    },
                ),
            )
        }
    }

    // Captured during composition and handed to pickClock, since the picker is started from a
    // select handler that runs outside composition.
    val dark = appInDarkTheme()
    // Unlike the other dialogs this one writes no pref itself: AppTheme.set applies the choice,
    // and the row updates when AppTheme.mode emits it.
    if (themeDialog) ChoiceDialog(stringResource(R.string.settings_theme), THEMES.map { it to stringResource(themeLabel(it)) }, theme,
        { themeDialog = false; AppTheme.set(context, it) }, { themeDialog = false })
    // Each ChoiceDialog gets a title, value and label pairs, the current value, a select handler
    // and a dismiss handler.
    if (aspectDialog) ChoiceDialog(stringResource(R.string.settings_aspect), ASPECTS.map { it to stringResource(aspectLabel(it)) }, aspect,
        { aspect = it; prefs.aspectRatio = it; aspectDialog = false }, { aspectDialog = false })
    // languageLabel already returns text, so unlike the resource-id labels it is not wrapped in
    // stringResource.
    if (languageDialog) ChoiceDialog(stringResource(R.string.settings_language), LANGUAGES.map { it to languageLabel(it) }, language,
        { language = it; prefs.language = it; languageDialog = false }, { languageDialog = false })
    // Following the phone clears the offset; a set time is picked from the console's current time.
    if (clockDialog) ChoiceDialog(stringResource(R.string.settings_clock),
        listOf(false to stringResource(R.string.settings_clock_phone), true to stringResource(R.string.settings_clock_set_pick)), clockOffset != null,
        { set ->
            clockDialog = false
            // The offset is the picked time minus now, in milliseconds: a time picked one hour
            // ahead stores 3600000, and reopening starts the picker at now plus that offset;
            // following the phone stores null.
            if (!set) { clockOffset = null; prefs.clockOffset = null }
            else pickClock(context, dark, System.currentTimeMillis() + (clockOffset ?: 0L)) { clockOffset = it - System.currentTimeMillis(); prefs.clockOffset = clockOffset }
        }, { clockDialog = false })
    // Saves the screen format to both the local state and prefs before the dialog closes.
    if (formatDialog) ChoiceDialog(stringResource(R.string.settings_format), FORMATS.map { it to stringResource(formatLabel(it)) }, format,
        { format = it; prefs.screenFormat = it; formatDialog = false }, { formatDialog = false })
    if (cableDialog) ChoiceDialog(stringResource(R.string.settings_cable), CABLES.map { it to stringResource(cableLabel(it)) }, avPack,
        { avPack = it; prefs.avPack = it; cableDialog = false }, { cableDialog = false })
    // scaleLabel returns text directly, while the row itself shows the bare multiplier with an x.
    if (scaleDialog) ChoiceDialog(stringResource(R.string.settings_scale), SCALES.map { it to scaleLabel(it) }, scale,
        { scale = it; prefs.renderScale = it; scaleDialog = false }, { scaleDialog = false })
    // Reachable only through the upscale row, which is hidden where maliLightMode returns true, so
    // the dialog never opens there.
    if (upscaleDialog) ChoiceDialog(stringResource(R.string.settings_upscale), UPSCALERS.map { it to stringResource(upscaleLabel(it)) }, upscale,
        { upscale = it; prefs.upscaleFilter = it; upscaleDialog = false }, { upscaleDialog = false })
    // A newer release found by the check opens the update dialog.
    updateRelease?.let { UpdateDialog(it, onDismiss = { updateRelease = null }) }
    // Confirm before forgetting a games folder.
    removing?.let { uri ->
        ConfirmDialog(stringResource(R.string.settings_games_folder_remove),
            stringResource(R.string.settings_games_folder_remove_text, Storage.folderPlace(context, uri)),
            stringResource(R.string.settings_games_folder_remove_confirm),
            onConfirm = { removing = null; folders = folders - uri; prefs.gamesFolders = folders }, onDismiss = { removing = null })
    }
}
