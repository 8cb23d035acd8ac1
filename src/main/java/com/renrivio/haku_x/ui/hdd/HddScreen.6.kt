package com.renrivio.haku_x.ui.hdd

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.hdd.HddRepository
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HddScreen(onBack: () -> Unit, vm: HddViewModel = viewModel()) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current

    var confirm by remember { mutableStateOf<Confirm?>(null) }
    // Loaded once and kept while the screen stays composed.
    val occasions = remember { HddRepository.loadOccasionCodes(context) }
    val knownNames = remember { HddRepository.loadKnownNames(context) }
    var saveSel by remember { mutableStateOf<Set<String>>(emptySet()) }
    var backupOptions by remember { mutableStateOf(false) }
    // Both options default to on and keep their last values between dialog openings.
    var backupStates by remember { mutableStateOf(true) }
    var backupCaches by remember { mutableStateOf(true) }

    var pickedImage by remember { mutableStateOf<Triple<Uri, Long, String>?>(null) }
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // -1 stands for "size unknown" when the provider reports nothing; the name falls back to a
        // placeholder.
        var size = -1L
        var name = "(image)"
        // The query may return null; column indexes 0 and 1 follow the order of the projection
        // array.
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) { size = c.getLong(0); name = c.getString(1) ?: name } }
        pickedImage = Triple(uri, size, name)
    }
    // ui.plan is read when the picker returns, not when it was launched. If the user cancels or
    // the plan has gone, no backup starts.
    val createBackup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        val plan = ui.plan
        if (uri != null && plan != null) {
            vm.backup(plan, saveSel, backupStates, backupCaches, uri, context)
        }
    }

    // Every time the plan changes, the selection resets to all of its save folders, so earlier
    // ticks never carry over to a new plan.
    LaunchedEffect(ui.plan) { saveSel = ui.plan?.saveRoots?.map { it.folder }?.toSet() ?: emptySet() }

    // Only offered while a plan exists and at least one folder is selected, which keeps the backup
    // from running with an empty selection.
    if (backupOptions && ui.plan != null && !saveSel.isEmpty()) {
        // The confirm button suggests a file name stamped with today's date; Locale.US keeps the
        // yyyy-MM-dd digits ASCII on any device locale.
        AlertDialog(
            onDismissRequest = { backupOptions = false },
            title = { Text(stringResource(R.string.hdd_backup_options_title)) },
            text = { Column {
                Text(stringResource(R.string.hdd_backup_options_states))
                Row(verticalAlignment = Alignment.CenterVertically) { Switch(checked = backupStates, onCheckedChange = { backupStates = it }); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.yes)) }
                Spacer(Modifier.height(8.dp))
                Text(stringResource(R.string.hdd_backup_options_caches))
                Row(verticalAlignment = Alignment.CenterVertically) { Switch(checked = backupCaches, onCheckedChange = { backupCaches = it }); Spacer(Modifier.width(8.dp)); Text(stringResource(R.string.yes)) }
            } },
            confirmButton = { TextButton(onClick = {
                backupOptions = false
                val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                createBackup.launch(context.getString(R.string.hdd_backup_file, stamp) + ".zip")
            }) { Text(stringResource(R.string.yes)) } },
            dismissButton = { TextButton(onClick = { backupOptions = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // The dialog is cleared before the action runs, so the action can set a new confirm without it
    // being wiped.
    confirm?.let { c ->
        AlertDialog(
            onDismissRequest = { confirm = null },
            title = { Text(stringResource(R.string.app_name)) },
            text = { Text(c.message) },
            confirmButton = { TextButton(onClick = { confirm = null; c.action() }) { Text(stringResource(R.string.yes)) } },
            dismissButton = { TextButton(onClick = { confirm = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    if (ui.pendingOverwrite != null) {
        AlertDialog(
            onDismissRequest = vm::cancelOverwrite,
            confirmButton = { TextButton(onClick = vm::confirmOverwrite) { Text(stringResource(R.string.yes)) } },
            dismissButton = { TextButton(onClick = vm::cancelOverwrite) { Text(stringResource(R.string.cancel)) } },
        )
    }

    ui.restorePlan?.let { p ->
        AlertDialog(
            onDismissRequest = vm::cancelRestore,
            // Saved names win, then the known-title table, then the raw folder id
            text = { Text(p.saveRoots.map { it.folder }.joinToString(", ") { p.names[it] ?: knownNames[it.uppercase()] ?: it.uppercase() }) },
            confirmButton = { TextButton(onClick = vm::confirmRestore) { Text(stringResource(R.string.yes)) } },
            dismissButton = { TextButton(onClick = vm::cancelRestore) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

@Composable
fun JobDialog(j: HddViewModel.Job, size: (Long) -> String, names: (String) -> String, onDismiss: () -> Unit) {
    // Until the job finishes, the dialog cannot be closed by back, outside tap or button. An error
    // takes precedence over the done title.
    AlertDialog(onDismissRequest = { if (j.finished) onDismiss() }, confirmButton = { if (j.finished) TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) } }, title = { Text(stringResource(when (j.kind) {
        HddViewModel.Kind.IMAGE_IMPORT -> if (j.error != null) R.string.hdd_import_failed else if (j.finished) R.string.hdd_import_done else R.string.hdd_importing
        HddViewModel.Kind.BACKUP -> if (j.error != null) R.string.hdd_backup_failed else if (j.finished) R.string.hdd_backup_done else R.string.hdd_backing_up
        HddViewModel.Kind.RESTORE -> if (j.error != null) R.string.hdd_restore_failed else if (j.finished) R.string.hdd_restore_done else R.string.hdd_restoring
    })) }, text = {
        j.error?.let { Text(it.toString()) }
    }, properties = DialogProperties(
        dismissOnBackPress = j.finished,
        dismissOnClickOutside = j.finished,
    ))
}
