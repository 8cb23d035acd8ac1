/*
 * Hosts the HDD screen. It collects five view-model flows with lifecycle awareness, keeps dialog
 * and option state in remembered holders, and registers document launchers whose results go to
 * handler functions along with the view model and those holders. The body receives most of these,
 * while the dialogs below are drawn after it whenever their state holds a value: backup options,
 * generic confirm, save import, restore and job progress. The save-import and restore dialogs
 * answer back only through the view model's confirm and cancel methods.
 */
package com.renrivio.haku_x.ui.hdd

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.hdd.HddRepository
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.common.notify
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun HddScreen(onBack: () -> Unit, vm: HddViewModel = viewModel()) {
    val contents = vm.contents.collectAsStateWithLifecycle()
    val job = vm.job.collectAsStateWithLifecycle()
    val notice = vm.notice.collectAsStateWithLifecycle()
    val saveImport = vm.saveImport.collectAsStateWithLifecycle()
    val restore = vm.restore.collectAsStateWithLifecycle()
    val context = LocalContext.current

    val confirm = remember { mutableStateOf<Confirm?>(null) }
    val occasions = remember { HddRepository.loadOccasionCodes(context) }
    val knownNames = remember { HddRepository.loadKnownNames(context) }
    val backupOptions = remember { mutableStateOf(false) }
    val backupStates = remember { backupStatesState() }
    val backupCaches = remember { backupCachesState() }
    val consoleKind = remember { consoleKindState() }
    val exportSaves = remember { exportSavesState() }
    val expanded = remember { mutableStateOf<String?>(null) }
    // Keyed on context, so the formatter is rebuilt only when the context changes. Both the body
    // and the dialogs that show byte counts use it.
    val size = remember(context) { { bytes: Long -> formatSize(context, bytes) } }
    // Title ids the job names (no signing key): the known-title table, then the raw folder id
    val names = remember(knownNames) { { ids: Collection<String> -> ids.joinToString(", ") { knownNames[it.uppercase()] ?: it.uppercase() } } }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        importConfirmHandler(context, vm, confirm, uri)
    }
    // The backup flags are read when the picker returns, not when it was launched.
    val createBackup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        backupHandler(vm, backupStates, backupCaches, uri)
    }
    val pickBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { restoreHandler(vm, it) }
    val pickSaves = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { saveImportHandler(vm, it) }
    val pickConsole = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { consoleFileHandler(vm, consoleKind, it) }
    val createZip = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) {
        exportSavesHandler(vm, exportSaves, it)
    }
    // Keyed on createZip, so the lambda always holds the current launcher. Each call hands which
    // and name to exportNameHandler together with exportSaves.
    val saveZip = remember(createZip) { { which: String, name: String -> exportNameHandler(createZip, exportSaves, which, name) } }

    // A notice is taken once; the snackbar outlives the next one.
    LaunchedEffect(readNotice(notice)) {
        // A null value does nothing. Otherwise vm.noticeShown() runs before the snackbar is posted
        // through the screen's coroutine scope.
        readNotice(notice)?.let { vm.noticeShown(); snackbar.notify(scope, it) }
    }

    SubScreen(stringResource(R.string.hdd_title), onBack, snackbarHostState = snackbar) { padding ->
        HddScreenBody(contents, size, context, vm, pickBackup, pickSaves, saveZip, consoleKind, pickConsole, pickImage,
            confirm, backupOptions, expanded, padding)
    }

    // The options dialog only gathers choices. Its confirm button closes it and launches file
    // creation with a name built from hdd_backup_file and a stamp formatted in Locale.US, so the
    // digits stay ASCII whatever the device locale, then adds ".zip". Cancel and dismiss only
    // close the dialog and leave the checkbox values as they are.
    if (readBackupOptions(backupOptions)) {
        AlertDialog(
            onDismissRequest = { writeBackupOptions(backupOptions, false) },
            title = { Text(stringResource(R.string.hdd_backup_options_title)) },
            text = { HddScreenBackupContent(size, readContents(contents).usage, backupStates, backupCaches) },
            confirmButton = { TextButton(onClick = {
                writeBackupOptions(backupOptions, false)
                val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                createBackup.launch(context.getString(R.string.hdd_backup_file, stamp) + ".zip")
            }) { Text(stringResource(R.string.hdd_backup_go)) } },
            dismissButton = { TextButton(onClick = { writeBackupOptions(backupOptions, false) }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // Every way out clears the pending confirm. The confirm button clears it before running
    // c.action(), so anything the action stores in confirm is not wiped by this click.
    readConfirm(confirm)?.let { c ->
        AlertDialog(
            onDismissRequest = { writeConfirm(confirm, null) },
            title = { Text(stringResource(c.title)) },
            text = { Text(c.text) },
            confirmButton = { TextButton(onClick = { writeConfirm(confirm, null); c.action() }) { Text(stringResource(c.confirm)) } },
            dismissButton = { TextButton(onClick = { writeConfirm(confirm, null) }) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // A back press or a tap outside calls cancelSaveImport, the same as the cancel button, so
    // closing the dialog is always handled as a cancel.
    readSaveImport(saveImport)?.let { s ->
        AlertDialog(
            onDismissRequest = vm::cancelSaveImport,
            title = { Text(stringResource(R.string.hdd_saves_import_title)) },
            // Saved names win, then the known-title table, then the raw folder id
            text = { ImportConfirmContent(s.plan, s.plan.titles.joinToString(", ") { s.plan.names[it] ?: knownNames[it.uppercase()] ?: it.uppercase() }, s) },
            confirmButton = { TextButton(onClick = vm::confirmSaveImport) { Text(stringResource(R.string.hdd_saves_import_go)) } },
            dismissButton = { TextButton(onClick = vm::cancelSaveImport) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // r.info.created is read as epoch milliseconds and shown as a medium date with a short time in
    // the default locale. As with save import, dismissing calls the cancel method.
    readRestore(restore)?.let { r ->
        AlertDialog(
            onDismissRequest = vm::cancelRestore,
            title = { Text(stringResource(R.string.hdd_restore_title)) },
            text = { HddScreenRestoreContent(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(r.info.created)), r) },
            confirmButton = { TextButton(onClick = vm::confirmRestore) { Text(stringResource(R.string.hdd_restore_go)) } },
            dismissButton = { TextButton(onClick = vm::cancelRestore) { Text(stringResource(R.string.cancel)) } },
        )
    }

    // This dialog appears whenever the job flow has a value. It uses the names resolver above: for
    // ids "abc" and "xyz" with only "ABC" in the known-title table, it shows that title, then
    // "XYZ".
    readJob(job)?.let { j -> JobDialog(j, size, names, vm::dismissJob) }
}

/**
 * The dialog can't be closed while the job runs. Back press, outside clicks and onDismissRequest
 * all check finished, and the OK button is composed only after the job has finished, so a running
 * job shows no buttons.
 */
@Composable
fun JobDialog(job: HddViewModel.Job, size: (Long) -> String, names: (Collection<String>) -> String, onDismiss: () -> Unit) {
    AlertDialog(onDismissRequest = { if (job.finished) onDismiss() }, confirmButton = { if (job.finished) TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) } }, title = { Text(stringResource(when (job.kind) {
        // Each kind checks error before finished. For example, a finished BACKUP job with an error
        // shows hdd_backup_failed, and an unfinished one with no error shows hdd_backing_up.
        HddViewModel.Kind.IMAGE_IMPORT -> if (job.error != null) R.string.hdd_import_failed else if (job.finished) R.string.hdd_import_done else R.string.hdd_importing
        HddViewModel.Kind.BACKUP -> if (job.error != null) R.string.hdd_backup_failed else if (job.finished) R.string.hdd_backup_done else R.string.hdd_backing_up
        HddViewModel.Kind.RESTORE -> if (job.error != null) R.string.hdd_restore_failed else if (job.finished) R.string.hdd_restore_done else R.string.hdd_restoring
    })) }, text = {
        JobDialogContent(job, size, names)
    }, properties = DialogProperties(
        dismissOnBackPress = job.finished,
        dismissOnClickOutside = job.finished,
    ))
}
