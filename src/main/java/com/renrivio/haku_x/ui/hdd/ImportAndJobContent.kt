/*
 * Renders two dialog bodies for the HDD save screen: a preview of an import plan before it runs,
 * and the view of a running or finished job. Both stack Text blocks in a Column, set optional
 * sections apart with 8 dp spacers, and choose plural string resources by count. The job view
 * shows exactly one of three states in order: an error wins over a result, and progress appears
 * only when neither is set. Sizes and name lists are formatted by lambdas the caller supplies.
 */
package com.renrivio.haku_x.ui.hdd

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.hdd.SaveArchive
import com.renrivio.haku_x.ui.common.ProgressBlock
import com.renrivio.haku_x.ui.common.fractionOf

/** Pre-flight summary of what an import will do. */
@Composable
fun ImportConfirmContent(
    plan: SaveArchive.Plan,
    names: String,
    import: HddViewModel.SaveImport,
) {
    Column {
        // When the plan counts whole saves, that count drives the plural; at zero it falls back to
        // the raw file count, so saveCount 0 with files 3 uses the files wording with 3.
        val saves = if (plan.saveCount > 0) {
            pluralStringResource(R.plurals.hdd_saves_import_confirm, plan.saveCount, plan.saveCount, names)
        } else {
            pluralStringResource(R.plurals.hdd_saves_import_confirm_files, plan.files, plan.files, names)
        }
        Text(saves)
        // The replaced and skipped notes appear only for non-zero counts, so a plan with nothing
        // replaced or skipped shows just the summary line.
        if (plan.replaced > 0) {
            Spacer(Modifier.height(8.dp))
            Text(pluralStringResource(R.plurals.hdd_saves_import_replace, plan.replaced, plan.replaced))
        }
        if (plan.skipped.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(pluralStringResource(R.plurals.hdd_saves_import_skipped, plan.skipped.size, plan.skipped.size))
        }
        // Foreign saves get a small note whose wording depends on whether they can be resigned.
        if (import.foreign) {
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(
                    if (import.canResign) R.string.hdd_saves_import_foreign else R.string.hdd_saves_import_foreign_nokeys,
                ),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Progress while working; summary + any skipped files when done. */
@Composable
fun JobDialogContent(job: HddViewModel.Job, size: (Long) -> String, names: (Collection<String>) -> String) {
    Column {
        // These are copied into local vals so the when branches can smart-cast them to non-null.
        val error = job.error
        val result = job.result
        when {
            error != null -> Text(error)
            result != null -> {
                Text(pluralStringResource(R.plurals.hdd_job_summary, result.files, result.files, size(result.bytes)))
                // Only the first five skipped names are listed, one per line, while the plural
                // count uses the full size, so 12 skipped reads as 12 with five names shown.
                if (result.skipped.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        pluralStringResource(
                            R.plurals.hdd_job_skipped,
                            result.skipped.size,
                            result.skipped.size,
                            result.skipped.take(5).joinToString("\n"),
                        ),
                    )
                }
                // Resign details appear only when the job carries them; the unsigned and no-key
                // notes are each shown only when their collection is non-empty.
                job.resign?.let { resign ->
                    Spacer(Modifier.height(8.dp))
                    Text(pluralStringResource(R.plurals.hdd_resigned, resign.resigned, resign.resigned))
                    if (resign.unsigned.isNotEmpty()) {
                        Text(
                            pluralStringResource(R.plurals.hdd_resign_unsigned, resign.unsigned.size, resign.unsigned.size),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    if (resign.noKey.isNotEmpty()) {
                        Text(
                            stringResource(R.string.hdd_resign_nokey, names(resign.noKey)),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // The readout prefers the descriptive `what`; otherwise bytes done of total, if known.
            else -> ProgressBlock(
                fractionOf(job.done, job.total),
                job.what.ifEmpty {
                    // Both ends go through the caller's size formatter, so done 512 of total 2048
                    // reads as size(512) / size(2048); a total of zero or less yields null.
                    if (job.total > 0L) "${size(job.done)} / ${size(job.total)}" else null
                },
            )
        }
    }
}
