/*
 * Helpers behind the HDD screen: one-line getters and setters for Compose state holders, factories
 * for their starting values, and handlers that turn a picker's Uri result into a HddViewModel
 * call. A null Uri, as when the picker is cancelled, leads to no view-model call. Two picks span a
 * launch and its result. exportNameHandler stores which saves to export before it launches the zip
 * picker, and exportSavesHandler reads and clears that value when the Uri comes back.
 * consoleFileHandler reads and clears a stored console kind in the same way. UsageRow and XbxIcon
 * are the small composables the screen draws with.
 */
package com.renrivio.haku_x.ui.hdd

import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.hdd.ConsoleFiles
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.ui.common.thumbnailShape
import java.io.File

@Composable
fun UsageRow(label: String, value: String) {
    // The label's weight of 1 takes all leftover width, which pushes the value to the row's right
    // edge.
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(
            value,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * These accessors only get or set value. A composable that calls a reader subscribes to that
 * state, so a later write recomposes it.
 */
fun readContents(contentsDelegate: State<HddViewModel.Contents>): HddViewModel.Contents = contentsDelegate.value

fun readJob(jobDelegate: State<HddViewModel.Job?>): HddViewModel.Job? = jobDelegate.value

private fun readBackupStates(backupStatesDelegate: MutableState<Boolean>): Boolean = backupStatesDelegate.value

private fun readBackupCaches(backupCachesDelegate: MutableState<Boolean>): Boolean = backupCachesDelegate.value

private fun readConsoleKind(consoleKindDelegate: MutableState<String?>): String? = consoleKindDelegate.value

private fun readExportSaves(exportSavesDelegate: MutableState<String?>): String? = exportSavesDelegate.value

fun readNotice(noticeDelegate: State<String?>): String? = noticeDelegate.value

fun readSaveImport(saveImportDelegate: State<HddViewModel.SaveImport?>): HddViewModel.SaveImport? =
    saveImportDelegate.value

fun readRestore(restoreDelegate: State<HddViewModel.Restore?>): HddViewModel.Restore? = restoreDelegate.value

fun readConfirm(confirmDelegate: MutableState<Confirm?>): Confirm? = confirmDelegate.value

private fun readExpanded(expandedDelegate: MutableState<String?>): String? = expandedDelegate.value

fun readBackupOptions(backupOptionsDelegate: MutableState<Boolean>): Boolean = backupOptionsDelegate.value

fun writeConfirm(
    confirmDelegate: MutableState<Confirm?>,
    confirm: Confirm?,
) {
    confirmDelegate.value = confirm
}

private fun writeExpanded(
    expandedDelegate: MutableState<String?>,
    s: String?,
) {
    expandedDelegate.value = s
}

fun writeBackupOptions(
    backupOptionsDelegate: MutableState<Boolean>,
    b: Boolean,
) {
    backupOptionsDelegate.value = b
}

/**
 * Backups include states by default.
 */
fun backupStatesState(): MutableState<Boolean> = mutableStateOf<Boolean>(true)

private fun writeBackupStates(
    backupStatesDelegate: MutableState<Boolean>,
    b: Boolean,
) {
    backupStatesDelegate.value = b
}

/**
 * Backups leave caches out by default.
 */
fun backupCachesState(): MutableState<Boolean> = mutableStateOf<Boolean>(false)

private fun writeBackupCaches(
    backupCachesDelegate: MutableState<Boolean>,
    b: Boolean,
) {
    backupCachesDelegate.value = b
}

/**
 * Null means no console file pick is pending.
 */
fun consoleKindState(): MutableState<String?> = mutableStateOf<String?>(null)

private fun writeConsoleKind(
    consoleKindDelegate: MutableState<String?>,
    s: String?,
) {
    consoleKindDelegate.value = s
}

/**
 * Null means no save export is pending.
 */
fun exportSavesState(): MutableState<String?> = mutableStateOf<String?>(null)

private fun writeExportSaves(
    exportSavesDelegate: MutableState<String?>,
    s: String?,
) {
    exportSavesDelegate.value = s
}

/**
 * The size is rendered in short, rounded units for the context's locale.
 */
fun formatSize(
    context: Context,
    bytes: Long,
): String = Formatter.formatShortFileSize(context, bytes)

/**
 * A null uri yields null and sets no dialog. Otherwise vm.import is wrapped in the Confirm's
 * lambda instead of being run here, so it happens only if that lambda is invoked.
 */
fun importConfirmHandler(
    context: Context,
    vm: HddViewModel,
    confirmDelegate: MutableState<Confirm?>,
    uri: Uri?,
) = uri?.let { u ->
    writeConfirm(
        confirmDelegate,
        Confirm(
            R.string.hdd_import_confirm_title,
            context.getString(R.string.hdd_import_confirm),
            R.string.hdd_import_replace,
        ) { vm.import(u) },
    )
}

/**
 * Both flags are read when the result arrives, so any change made while the picker was open is
 * used.
 */
fun backupHandler(
    vm: HddViewModel,
    backupStatesDelegate: MutableState<Boolean>,
    backupCachesDelegate: MutableState<Boolean>,
    uri: Uri?,
) = uri?.let { vm.backup(it, readBackupStates(backupStatesDelegate), readBackupCaches(backupCachesDelegate)) }

/**
 * A null uri makes this a no-op that returns null.
 */
fun restoreHandler(
    vm: HddViewModel,
    uri: Uri?,
) = uri?.let { vm.planRestore(it) }

/**
 * Icon of a console file, or a plain placeholder box when it has none.
 */
@Composable
fun XbxIcon(
    file: File?,
    small: Boolean = false,
) {
    // The placeholder box uses the same size and shape as the image, so rows line up whether or
    // not an icon exists.
    val px = if (small) 32.dp else 40.dp
    // Null when there is no icon - the placeholder below covers that.
    val bmp = remember(file?.path) { HddStore.icon(file)?.asImageBitmap() }
    if (bmp != null) {
        Image(
            bmp,
            null,
            Modifier.size(px).clip(thumbnailShape),
        )
    } else {
        Box(
            Modifier.size(px).clip(thumbnailShape).background(MaterialTheme.colorScheme.surfaceVariant),
        )
    }
}

fun consoleFileHandler(
    vm: HddViewModel,
    consoleKindDelegate: MutableState<String?>,
    uri: Uri?,
) {
    // valueOf throws if the stored string is not the name of a ConsoleFiles.Kind.
    val kind = readConsoleKind(consoleKindDelegate)?.let { ConsoleFiles.Kind.valueOf(it) }
    // The kind is cleared even when uri is null, so a cancelled pick leaves no stale kind for the
    // next result.
    writeConsoleKind(consoleKindDelegate, null)
    if (uri != null && kind != null) {
        vm.setConsoleFile(kind, uri)
    }
}

fun exportSavesHandler(
    vm: HddViewModel,
    exportSavesDelegate: MutableState<String?>,
    uri: Uri?,
) {
    // The same read-then-clear rule as consoleFileHandler applies. A cancelled export leaves
    // nothing behind, and a null which skips the call.
    val which = readExportSaves(exportSavesDelegate)
    writeExportSaves(exportSavesDelegate, null)
    if (uri != null && which != null) {
        vm.exportSaves(uri, which)
    }
}

fun saveImportHandler(
    vm: HddViewModel,
    uri: Uri?,
) = uri?.let { vm.planSaveImport(it) }

fun exportNameHandler(
    createZip: ManagedActivityResultLauncher<String, Uri?>,
    exportSavesDelegate: MutableState<String?>,
    which: String,
    name: String,
) {
    // which must be stored before launch, because exportSavesHandler reads it from this state when
    // the Uri returns. For example, name "a/b:c" gives "a_b_c.zip".
    writeExportSaves(exportSavesDelegate, which)
    // Characters not allowed in file names become underscores.
    createZip.launch(name.replace(Regex("[\\\\/:*?\"<>|]"), "_") + ".zip")
}
