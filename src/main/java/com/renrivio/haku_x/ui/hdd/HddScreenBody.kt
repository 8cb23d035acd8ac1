/*
 * Builds the HDD management screen as a single LazyColumn from the current HddViewModel.Contents
 * snapshot, reading contentsState.value so that recomposition follows each new snapshot. Section
 * headers are plain items, while the saves, title data, caches, save states and console kinds are
 * keyed item lists. The launchers and MutableStates are owned by the caller, and this function
 * only passes them on to the row helpers. The one exception is expanded, which is toggled here.
 * Byte counts reach every row through the size lambda.
 */
package com.renrivio.haku_x.ui.hdd

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.hdd.ConsoleFiles
import com.renrivio.haku_x.ui.common.Section

// Body of the Hdd screen's lazy list: usage rows, backup, save, title, cache, state and console sections.
@Composable
fun HddScreenBody(
    contentsState: State<HddViewModel.Contents>,
    size: (Long) -> String,
    context: Context,
    vm: HddViewModel,
    pickBackup: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pickSaves: ManagedActivityResultLauncher<Array<String>, Uri?>,
    saveZip: (String, String) -> Unit,
    consoleKind: MutableState<String?>,
    pickConsole: ManagedActivityResultLauncher<Array<String>, Uri?>,
    pickImage: ManagedActivityResultLauncher<Array<String>, Uri?>,
    confirm: MutableState<Confirm?>,
    backupOptions: MutableState<Boolean>,
    expanded: MutableState<String?>,
    padding: PaddingValues,
) {
    // The caller's padding is applied before fillMaxSize, so the list is laid out inside the
    // insets it is given.
    LazyColumn(modifier = Modifier.padding(padding).fillMaxSize()) {
        item { Section(stringResource(R.string.hdd_title_storage)) }
        // Storage usage, shown once it is known.
        contentsState.value.usage?.let { u ->
            item { Section(stringResource(R.string.hdd_title_space_breakdown)) }
            item {
                UsageRow(stringResource(R.string.hdd_space_saves), size(u.saves))
            }
            item {
                UsageRow(stringResource(R.string.hdd_space_title_data), size(u.titleData))
            }
            item {
                UsageRow(stringResource(R.string.hdd_space_caches), size(u.caches))
            }
            item {
                UsageRow(stringResource(R.string.hdd_space_system), size(u.system))
            }
            // The per-state breakdown and the previous image item are nested inside the usage let,
            // so neither one appears while usage is null, even if previousImage is already set.
            hddSpaceStatesItem(size, u)
            // Previous OS image, only when one is present.
            contentsState.value.previousImage?.let { info ->
                previousImageItem(size, info, context, vm, confirm)
            }
        }

        // Backup / restore.
        item { Section(stringResource(R.string.hdd_title_backup_restore)) }
        backupOptionsItem(backupOptions)
        backupItem(pickBackup)

        // Save editing.
        item { Section(stringResource(R.string.hdd_title_save_edit)) }
        // The empty-saves hint needs both an empty list and loading false, so no "none" text is
        // shown while the saves are still being read.
        if (contentsState.value.saves.isEmpty() && !contentsState.value.loading) {
            item {
                Text(
                    stringResource(R.string.hdd_saves_none),
                    color = Color(0xFF888888),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
        }
        // Import is always offered, but the export-all item is added only when at least one save
        // is listed.
        savesImportItem(pickSaves)
        if (contentsState.value.saves.isNotEmpty()) {
            exportAllSavesItem(saveZip, context)
        }
        val saves = contentsState.value.saves
        // Keys from titleKey, titleDataKey, cacheKey, statesKey and kindKey share one
        // LazyColumn, so they must not collide across sections; a duplicate key makes Compose
        // throw.
        items(saves, key = { titleKey(it) }) { t ->
            TitleRow(t, expanded.value == t.id, size, context, saveZip, vm, confirm) {
                // expanded holds at most one id. Tapping the open row sets it to null, and tapping
                // row B while A is open sets it to B, which collapses A.
                expanded.value = if (expanded.value == t.id) null else t.id
            }
        }

        // Content cleanup: installed titles' data directories.
        if (contentsState.value.titleData.isNotEmpty()) {
            item { Section(stringResource(R.string.hdd_title_content)) }
            // This header and its rows are skipped entirely when titleData is empty. The shader
            // cache section below is emitted even with no caches, since its hint text is
            // unconditional.
            val titleData = contentsState.value.titleData
            items(titleData, key = { titleDataKey(it) }) { t ->
                TitleDataRow(t, size, context, vm, confirm)
            }
        }
        item { Section(stringResource(R.string.hdd_title_shader_cache)) }
        item {
            Text(
                stringResource(R.string.hdd_shader_cache_hint),
                color = Color(0xFF888888),
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        val caches = contentsState.value.caches
        items(caches, key = { cacheKey(it) }) { c ->
            CacheRow(c, size, context, vm, confirm)
        }
        if (contentsState.value.states.isNotEmpty()) {
            item { Section(stringResource(R.string.hdd_title_save_states)) }
            // The map is built from saves, not from states, so a state whose id has no matching
            // save gets null on lookup. With associate, a repeated save id keeps the last name.
            val names = contentsState.value.saves.associate { it.id to it.name }
            val states = contentsState.value.states
            items(states, key = { statesKey(it) }) { s ->
                StatesRow(s, names, size, context, vm, confirm)
            }
        }

        // Console assets.
        item { Section(stringResource(R.string.hdd_title_console_assets)) }
        item { Section(stringResource(R.string.hdd_section_look)) }
        val cs = contentsState.value.console
        // There is one row per ConsoleFiles.Kind entry whatever the console map holds. cs[k] is
        // null for a kind with no stored file.
        items(ConsoleFiles.Kind.entries, key = { kindKey(it) }) { k ->
            ConsoleRow(k, cs[k], consoleKind, pickConsole)
        }
        importImageItem(cs, pickImage)
        // Only the permissions header is emitted here, and no rows follow it within this list.
        item { Section(stringResource(R.string.hdd_title_permissions)) }
    }
}
