/*
 * Compose list rows for the HDD screen, each added as one `item` on a `LazyListScope`. Click
 * handlers are wrapped in `remember` so the same lambda is reused across recompositions. Each
 * handler hands the real work elsewhere: it writes to a caller-owned `MutableState`, calls the
 * view model, launches an activity-result document picker or calls the `saveZip` callback. The key
 * functions at the end give each list entry a prefixed string key.
 */
package com.renrivio.haku_x.ui.hdd

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.hdd.ConsoleFiles
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.ui.common.ActionItem
import com.renrivio.haku_x.ui.common.DeleteButton
import java.io.File

/**
 * Shows only the `states` field of `usage`, formatted by the caller's `size` function.
 */
fun LazyListScope.hddSpaceStatesItem(
    size: (Long) -> String, usage: HddStore.Usage
) {
    item {
        UsageRow(stringResource(R.string.hdd_space_states), size(usage.states))
    }
}

/**
 * Row for the previous image, with a delete button that asks for confirmation first.
 */
fun LazyListScope.previousImageItem(
    size: (Long) -> String, img: File, context: Context,
    vm: HddViewModel, confirm: MutableState<Confirm?>
) {
    item {
        // The size shown is read from `img.length()` each time this item composes, so it follows
        // the file on disk.
        ListItem(headlineContent = { Text(stringResource(R.string.hdd_previous)) },
            supportingContent = { Text(stringResource(R.string.hdd_previous_desc, size(img.length()))) },
            trailingContent = {
                val delete = remember(context, vm) {
                    { confirmDeletePrevious(context, vm, confirm) }
                }
                DeleteButton(delete)
            })
    }
}

private fun confirmDeletePrevious(
    context: Context,
    vm: HddViewModel,
    confirm: MutableState<Confirm?>
) {
    // Clicking delete never deletes anything here; it only stores a `Confirm` holding the title,
    // the resolved description and the deletion as `action`, and `deletePreviousImage` runs only
    // if something later invokes that action.
    confirm.value = Confirm(
        R.string.hdd_previous_delete,
        context.getString(R.string.hdd_previous_delete_desc),
        action = { removePreviousImage(vm) })
}

private fun removePreviousImage(vm: HddViewModel) {
    vm.deletePreviousImage()
}

fun LazyListScope.backupOptionsItem(backupOptions: MutableState<Boolean>) {
    item {
        // `remember` has no keys, so the lambda keeps whichever `backupOptions` state was passed
        // on first composition, even if a different one is passed later.
        val open =
            remember { { backupOptions.value = true } }
        ListItem(
            headlineContent = { Text(stringResource(R.string.hdd_backup)) },
            supportingContent = { Text(stringResource(R.string.hdd_backup_desc)) },
            modifier = Modifier.clickable(onClick = open)
        )
    }
}

fun LazyListScope.backupItem(
    pickBackup: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    item {
        val pick =
            remember(pickBackup) { { launchBackupPicker(pickBackup) } }
        ListItem(
            headlineContent = { Text(stringResource(R.string.hdd_backup_import)) },
            supportingContent = { Text(stringResource(R.string.hdd_backup_import_desc)) },
            modifier = Modifier.clickable(onClick = pick)
        )
    }
}

private fun launchBackupPicker(
    pickBackup: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    // Both zip MIME types plus `application/octet-stream` are offered, so archives that a provider
    // reports only as generic binary can still be picked.
    pickBackup.launch(
        arrayOf(
            "application/zip",
            "application/x-zip-compressed",
            "application/octet-stream"
        )
    )
}

fun LazyListScope.savesImportItem(
    pickSaves: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    item {
        val pick =
            remember(pickSaves) { { launchSavesPicker(pickSaves) } }
        ActionItem(
            title = stringResource(R.string.hdd_saves_import),
            description = stringResource(R.string.hdd_saves_import_desc),
            icon = Icons.Filled.Add, onClick = pick
        )
    }
}

private fun launchSavesPicker(pickSaves: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    // Offers the same MIME list as the backup picker.
    pickSaves.launch(
        arrayOf(
            "application/zip",
            "application/x-zip-compressed",
            "application/octet-stream"
        )
    )
}

fun LazyListScope.exportAllSavesItem(saveZip: (String, String) -> Unit, context: Context) {
    item {
        val export = remember(saveZip, context) {
            { exportAllSaves(saveZip, context) }
        }
        ActionItem(
            title = stringResource(R.string.hdd_saves_export_all),
            description = stringResource(R.string.hdd_saves_export_all_desc),
            icon = Icons.Filled.Share, onClick = export
        )
    }
}

private fun exportAllSaves(saveZip: (String, String) -> Unit, context: Context) {
    // The second argument is the file name, taken from a string resource in the current locale.
    saveZip("", context.getString(R.string.hdd_saves_export_all_file))
}

fun LazyListScope.importImageItem(
    status: ConsoleFiles.Status?, pickImage: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    item {
        // A null `status` counts as not ready, which disables the click and swaps the hint text to
        // `hdd_import_needs`.
        val ready = status != null && status.ready
        val onClick = remember(pickImage) { { launchImagePicker(pickImage) } }
        ListItem(headlineContent = { Text(stringResource(R.string.hdd_import)) },
            supportingContent = {
                Text(
                    stringResource(if (ready) R.string.hdd_import_desc else R.string.hdd_import_needs)
                )
            }, modifier = Modifier.clickable(enabled = ready, onClick = onClick))
    }
}

private fun launchImagePicker(pickImage: ManagedActivityResultLauncher<Array<String>, Uri?>) {
    // Disk images (.img, .qcow2) have no MIME type of their own.
    pickImage.launch(arrayOf("*/*"))
}

// Lazy list keys, prefixed per list so entries of different lists don't collide.
fun titleDataKey(title: HddStore.Title) = "s${title.id}"

/**
 * For example, a title with id 5 gets "s5" from `titleDataKey` and "t5" here, so it can appear in
 * both lists without a key clash.
 */
fun titleKey(title: HddStore.Title) = "t${title.id}"

fun cacheKey(it: HddStore.Cache) = "c${it.part}"

/**
 * Uses the states' `key` property, not an id.
 */
fun statesKey(it: HddStore.States) = "x${it.key}"

/**
 * Built from the enum constant's `name`, so renaming a constant changes its key.
 */
fun kindKey(k: ConsoleFiles.Kind) = "k${k.name}"
