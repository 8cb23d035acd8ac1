package com.renrivio.haku_x.ui.hdd

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.hdd.ConsoleFiles
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.DeleteButton

/** A title with its saves; tapped open, each save can be exported or deleted, or all of them at once. */
@Composable
fun TitleRow(
    title: HddStore.Title,
    expanded: Boolean,
    size: (Long) -> String,
    context: Context,
    saveZip: (String, String) -> Unit,
    vm: HddViewModel,
    confirm: MutableState<Confirm?>,
    onClick: () -> Unit,
) {
    val name = title.name ?: title.id
    Column {
        ListItem(
            headlineContent = { Text(name) },
            supportingContent = { Text("${title.id} · ${size(title.size)}") },
            leadingContent = { XbxIcon(title.icon) },
            modifier = Modifier.clickable(onClick = onClick),
        )
        if (!expanded) return@Column
        for (s in title.saves) {
            ListItem(
                headlineContent = { Text(s.name) },
                supportingContent = { Text(size(s.size)) },
                leadingContent = { XbxIcon(s.icon, small = true) },
                trailingContent = {
                    Row {
                        // One save is picked by its folder below the title.
                        IconButton(onClick = { saveZip("${title.id}/${s.dir.name}", "$name ${s.name}") }) {
                            Icon(Icons.Filled.Share, contentDescription = stringResource(R.string.hdd_save_export))
                        }
                        DeleteButton({
                            confirm.value = Confirm(R.string.hdd_save_delete, context.getString(R.string.hdd_save_delete_desc)) { vm.delete(s.dir) }
                        })
                    }
                },
                modifier = Modifier.padding(start = 16.dp),
            )
        }
        ActionItem(stringResource(R.string.hdd_saves_export), null, Icons.Filled.Share) { saveZip(title.id, name) }
        ActionItem(stringResource(R.string.hdd_saves_delete_all), null, Icons.Filled.Delete) {
            confirm.value = Confirm(R.string.hdd_saves_delete_all, context.getString(R.string.hdd_saves_delete_all_desc)) { vm.delete(title.dir) }
        }
    }
}

/** An installed title's data folder (TDATA), deleted on confirmation. */
@Composable
fun TitleDataRow(title: HddStore.Title, size: (Long) -> String, context: Context, vm: HddViewModel, confirm: MutableState<Confirm?>) {
    ListItem(
        headlineContent = { Text(title.name ?: title.id) },
        supportingContent = { Text(size(title.size)) },
        leadingContent = { XbxIcon(title.icon) },
        trailingContent = {
            DeleteButton({
                confirm.value = Confirm(R.string.hdd_title_data_delete, context.getString(R.string.hdd_title_data_delete_desc)) { vm.delete(title.dir) }
            })
        },
    )
}

/** A cache partition (X:, Y:, Z:), cleared on confirmation. */
@Composable
fun CacheRow(cache: HddStore.Cache, size: (Long) -> String, context: Context, vm: HddViewModel, confirm: MutableState<Confirm?>) {
    ListItem(
        headlineContent = { Text("${stringResource(R.string.hdd_cache_drive)} ${cache.drive}:") },
        supportingContent = { Text(if (cache.files > 0) size(cache.size) else stringResource(R.string.hdd_cache_empty)) },
        trailingContent = {
            TextButton(enabled = cache.files > 0, onClick = {
                confirm.value = Confirm(R.string.hdd_cache_clear_title, context.getString(R.string.hdd_cache_clear_desc), R.string.hdd_cache_clear) {
                    vm.clearCache(cache.part)
                }
            }) { Text(stringResource(R.string.hdd_cache_clear)) }
        },
    )
}

/** One game's savestates, deleted on confirmation. */
@Composable
fun StatesRow(
    states: HddStore.States,
    names: Map<String, String?>,
    size: (Long) -> String,
    context: Context,
    vm: HddViewModel,
    confirm: MutableState<Confirm?>,
) {
    // A states folder is named by the game key (title id, a dot, the version); the saves name the title.
    val name = names[states.key.substringBefore('.').uppercase()] ?: states.key
    ListItem(
        headlineContent = { Text(name) },
        supportingContent = { Text(size(states.size)) },
        trailingContent = {
            DeleteButton({
                confirm.value = Confirm(R.string.hdd_states_delete, context.getString(R.string.hdd_states_delete_desc)) { vm.delete(states.dir) }
            })
        },
    )
}

/** A console file: what it is, whether it is set, and a button to pick it. */
@Composable
fun ConsoleRow(
    kind: ConsoleFiles.Kind,
    state: ConsoleFiles.State,
    consoleKind: MutableState<String?>,
    pickConsole: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    ListItem(
        headlineContent = {
            Text(stringResource(when (kind) {
                ConsoleFiles.Kind.MCPX -> R.string.hdd_console_mcpx
                ConsoleFiles.Kind.BIOS -> R.string.hdd_console_bios
                ConsoleFiles.Kind.EEPROM -> R.string.hdd_console_eeprom
            }))
        },
        supportingContent = {
            Text(stringResource(when (state) {
                ConsoleFiles.State.UNSET -> R.string.hdd_console_unset
                ConsoleFiles.State.SET -> R.string.hdd_console_read
                ConsoleFiles.State.BAD -> consoleBad(kind)
            }))
        },
        trailingContent = {
            // The kind is kept by name until the picker returns (consoleFileHandler).
            TextButton(onClick = { consoleKind.value = kind.name; pickConsole.launch(arrayOf("*/*")) }) {
                Text(stringResource(R.string.hdd_console_set))
            }
        },
    )
}

/** What is said of a [kind] file that can't be used. */
fun consoleBad(kind: ConsoleFiles.Kind): Int = when (kind) {
    ConsoleFiles.Kind.BIOS -> R.string.hdd_console_bios_bad
    ConsoleFiles.Kind.EEPROM -> R.string.hdd_console_eeprom_bad
    ConsoleFiles.Kind.MCPX -> R.string.hdd_console_bad
}
