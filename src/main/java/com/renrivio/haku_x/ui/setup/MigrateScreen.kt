/*
 * Lets the user review and run a migration, drawing whichever view matches the view model's
 * current phase: a spinner, the plan to review, progress, or the result. The local bringDisk flag
 * decides what the Go button does, so unchecking the disk turns Go into a plain exit. Every exit
 * path except the final success button calls vm.finish() before onDone(). A Done phase with no
 * plan draws nothing and is closed automatically by the effect.
 */
package com.renrivio.haku_x.ui.setup

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.R
import com.renrivio.haku_x.ui.common.CheckItem
import com.renrivio.haku_x.ui.common.OnboardingCard
import com.renrivio.haku_x.ui.common.OnboardingLead
import com.renrivio.haku_x.ui.common.OnboardingNote
import com.renrivio.haku_x.ui.common.OnboardingPage
import com.renrivio.haku_x.ui.common.ProgressBlock
import com.renrivio.haku_x.ui.common.fractionOf
import com.renrivio.haku_x.ui.setup.MigrateViewModel.Phase

/**
 * Shows what the migration will carry over (disk image, folders, driver, BIOS) and runs it.
 */
@Composable
fun MigrateScreen(
    onDone: () -> Unit,
    vm: MigrateViewModel = viewModel(),
) {
    // Collected with lifecycle awareness, so the when below recomposes on each phase change only
    // while the screen is at least started.
    val phase by vm.phase.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Bring the disk along by default.
    var bringDisk by rememberSaveable { mutableStateOf(true) }

    // Locale-aware short file size, e.g. "12 MB".
    val size = remember(context) { { bytes: Long -> Formatter.formatShortFileSize(context, bytes) } }

    // Nothing to migrate: finish and leave.
    LaunchedEffect(phase) {
        // The effect reruns on every phase change. Only a Done with a null plan triggers the
        // automatic exit, because the Done branch below draws nothing in that case.
        val done = phase as? Phase.Done
        if (done != null && done.plan == null) {
            vm.finish()
            onDone()
        }
    }

    OnboardingPage(title = stringResource(R.string.migrate_title)) {
        when (val p = phase) {
            // Modifier.align with a horizontal alignment compiles here only because OnboardingPage
            // gives its content a column scope.
            Phase.Loading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))

            is Phase.Ready -> {
                val plan = p.plan

                OnboardingLead(stringResource(R.string.migrate_subtitle))

                OnboardingCard(stringResource(R.string.migrate_hdd_title)) {
                    // With a known saves count, the plural form is picked by saves and receives
                    // saves, titles (0 when unknown) and the image size. For example, saves=3,
                    // titles=null and a 12 MB image give arguments 3, 0, "12 MB". When saves is
                    // null, only the size string is shown.
                    plan.saves?.let { saves ->
                        Text(
                            pluralStringResource(
                                R.plurals.migrate_hdd_saves,
                                saves,
                                saves,
                                plan.titles ?: 0,
                                size(plan.image.size),
                            ),
                        )
                    } ?: Text(stringResource(R.string.migrate_hdd_image, size(plan.image.size)))

                    // The note depends only on plan.keys: one string when the saves can be
                    // re-signed, another when keys are missing.
                    OnboardingNote(
                        stringResource(
                            if (plan.keys) R.string.migrate_hdd_resign else R.string.migrate_hdd_nokeys,
                        ),
                    )

                    // The warning appears only when saves already exist on this side; nativeSaves
                    // both selects the plural form and fills the count.
                    if (plan.nativeSaves > 0) {
                        OnboardingNote(
                            pluralStringResource(R.plurals.migrate_hdd_replaces, plan.nativeSaves, plan.nativeSaves),
                        )
                    }

                    // bringDisk is kept with rememberSaveable, so the user's choice survives
                    // configuration changes and process recreation.
                    CheckItem(stringResource(R.string.migrate_hdd_bring), checked = bringDisk, onChecked = { bringDisk = it })
                }

                // Always shown; with no folder names known, say they are lost.
                OnboardingCard(stringResource(R.string.migrate_folder_title)) {
                    // An empty folders list joins to an empty string, which selects the "lost"
                    // message instead of a blank card.
                    val names = plan.folders.joinToString("\n")
                    Text(if (names.isEmpty()) stringResource(R.string.migrate_folder_lost) else names)
                }

                OnboardingCard(stringResource(R.string.migrate_driver_title)) {
                    // A non-null driver name is shown as kept; null falls back to the system
                    // driver message.
                    Text(
                        plan.driver?.let { stringResource(R.string.migrate_driver_kept, it) }
                            ?: stringResource(R.string.migrate_driver_system),
                    )
                }

                OnboardingCard(stringResource(R.string.migrate_bios_title)) {
                    Text(stringResource(R.string.migrate_bios_body))
                }

                Row(
                    modifier = Modifier.align(Alignment.End),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Continue skips the migration entirely. It closes the view model first, then
                    // leaves.
                    TextButton(onClick = { vm.finish(); onDone() }) {
                        Text(stringResource(R.string.onboarding_continue))
                    }
                    // With the disk checked, Go starts the job and the phase moves on to Running;
                    // unchecked, it does exactly what Continue does.
                    Button(onClick = { if (bringDisk) vm.start() else { vm.finish(); onDone() } }) {
                        Text(stringResource(R.string.migrate_go))
                    }
                }
            }

            is Phase.Running -> {
                Text(stringResource(R.string.migrate_running), style = MaterialTheme.typography.bodyLarge)
                // Progress is derived from the done and total counts, with what naming the current
                // item.
                ProgressBlock(fraction = fractionOf(p.done, p.total), what = p.what)
            }

            is Phase.Done -> {
                if (p.plan != null) {
                    // A non-null error means the run failed. Retry calls vm.start again on the
                    // same view model, and Continue leaves as before.
                    if (p.error != null) {
                        Text(stringResource(R.string.migrate_failed, p.error))
                        Row(
                            modifier = Modifier.align(Alignment.End),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            TextButton(onClick = { vm.finish(); onDone() }) {
                                Text(stringResource(R.string.onboarding_continue))
                            }
                            Button(onClick = vm::start) { Text(stringResource(R.string.migrate_retry)) }
                        }
                    } else {
                        Text(stringResource(R.string.migrate_done), style = MaterialTheme.typography.bodyLarge)

                        // The summary appears only when an outcome exists. files drives both the
                        // plural form and the count, and bytes is formatted like the image size.
                        p.outcome?.let { outcome ->
                            Text(pluralStringResource(R.plurals.hdd_job_summary, outcome.result.files, outcome.result.files, size(outcome.result.bytes)))

                            outcome.resign?.let { resign ->
                                Text(pluralStringResource(R.plurals.hdd_resigned, resign.resigned, resign.resigned))
                                // These notes appear only for non-empty lists: the first gives a
                                // count of unsigned items, the second lists keys with no key.
                                if (resign.unsigned.isNotEmpty()) {
                                    OnboardingNote(pluralStringResource(R.plurals.hdd_resign_unsigned, resign.unsigned.size, resign.unsigned.size))
                                }
                                if (resign.noKey.isNotEmpty()) {
                                    // Names are uppercased and comma-joined, e.g. ["ab", "cd"]
                                    // becomes "AB, CD".
                                    OnboardingNote(stringResource(R.string.hdd_resign_nokey, resign.noKey.joinToString(", "){ it.uppercase() }))
                                }
                            }
                        }

                        // After a successful run, this button leaves through onDone alone.
                        Button(onClick = onDone, modifier = Modifier.align(Alignment.End)) {
                            Text(stringResource(R.string.onboarding_get_started))
                        }
                    }
                }
            }
        }
    }
}
