/*
 * The dialog keeps three remembered states, progress, error and job, and hands all three to
 * DownloadAndInstall, which writes progress and error as it runs and clears job when it ends. The
 * dialog reads them back to choose what sits under the notes: a progress block while a job exists,
 * the error text after a failure, or nothing. start resets both before launching, so a retry never
 * shows the previous attempt's state. Notes puts the text in a focusable, height-capped scroller;
 * notesStep picks the step for each D-pad key, and ScrollNotes does the scroll in the composable's
 * own scope.
 */
package com.renrivio.haku_x.ui.update

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.ProgressBlock
import com.renrivio.haku_x.ui.common.rememberFocusOnShow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Offers [release]: its notes, then a download with progress that hands the APK to the system
 * installer and closes; a failed download shows why and can be tried again. Closing the dialog
 * cancels a running download.
 */
@Composable
fun UpdateDialog(release: Updates.Release, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Tied to this composition, so leaving the dialog cancels a launched download together with
    // its scope.
    val scope = rememberCoroutineScope()
    // -1 marks indeterminate progress, the same value the download callback writes when the total
    // length is unknown.
    val progress = remember { mutableFloatStateOf(-1f) }
    val error = remember { mutableStateOf<String?>(null) }
    // A non-null job selects the progress view and hides the confirm button; DownloadAndInstall
    // sets it back to null in its finally block.
    val job = remember { mutableStateOf<Job?>(null) }
    // Attached to the confirm button below.
    val focus = rememberFocusOnShow()

    // Clears the last error and progress before launching, so the first frame after a retry shows
    // indeterminate progress instead of the old failure or fraction.
    fun start() {
        error.value = null
        progress.floatValue = -1f
        // The job state is passed in as well, so the launched block can clear its own handle when
        // it finishes.
        job.value = scope.launch(block = DownloadAndInstall(context, release, onDismiss, progress, error, job))
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.update_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(release.version, style = MaterialTheme.typography.titleMedium)
                // remember means the installed version is looked up once, not again on every
                // recomposition driven by progress updates.
                Text(
                    stringResource(R.string.update_installed) + ": " + remember { Updates.installedVersion(context) },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Notes(release.notes)
                // Read into a local so the null check in the when smart-casts it for the Text
                // below.
                val failed = error.value
                // The running job takes precedence over an error; when neither is set, nothing
                // follows the notes.
                when {
                    job.value != null -> {
                        val p = progress.floatValue
                        // A negative p gives a null fraction, which means indeterminate; otherwise
                        // p=0.999 shows 99, because toInt truncates.
                        ProgressBlock(
                            fraction = p.takeIf { it >= 0f },
                            what = if (p < 0f) stringResource(R.string.update_downloading)
                            else stringResource(R.string.update_downloading_percent, (p * 100).toInt()),
                        )
                    }
                    failed != null -> Text(failed, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            // Hidden while downloading, so only one download runs at a time.
            if (job.value == null) {
                TextButton(onClick = ::start, modifier = Modifier.focusRequester(focus)) {
                    // The label switches to retry while the last attempt's error is still set.
                    Text(stringResource(if (error.value != null) R.string.update_retry else R.string.update_download))
                }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.update_later)) } },
    )
}

// The notes take focus so the D-pad scrolls them; at either end the key goes on to move focus.
@Composable
private fun Notes(notes: String) {
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    // ifBlank shows the placeholder for notes that are empty or only whitespace.
    Text(
        notes.ifBlank { stringResource(R.string.update_no_notes) },
        modifier = Modifier
            .heightIn(max = 240.dp)
            .onKeyEvent { ev ->
                val by = notesStep(ev.key, scroll)
                // Only KeyDown is consumed; KeyUp and any key with a zero step return false so the
                // event keeps travelling.
                if (ev.type == KeyEventType.KeyDown && by != 0f) {
                    // Launched, because scrollBy suspends and the key handler cannot.
                    scope.launch(block = ScrollNotes(scroll, by))
                    true
                } else {
                    false
                }
            }
            .focusable()
            .verticalScroll(scroll),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The step is 120 px per press; at the bottom canScrollForward is false, so Down yields 0 and
 * moves focus instead, and notes that fit inside 240 dp always yield 0.
 */
private fun notesStep(key: Key, scroll: ScrollState): Float = when {
    key == Key.DirectionDown && scroll.canScrollForward -> 120f
    key == Key.DirectionUp && scroll.canScrollBackward -> -120f
    else -> 0f
}
