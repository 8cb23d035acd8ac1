/*
 * Renders the bodies of two dialogs: a backup-options form with two checkboxes, and a restore
 * confirmation that describes what the chosen backup holds. Neither keeps state of its own. The
 * backup form writes through MutableState holders that the caller owns, and the restore text reads
 * only the Restore value passed in.
 */
package com.renrivio.haku_x.ui.hdd

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.ui.common.CheckItem

/**
 * Each checkbox writes its toggle straight into the caller's holder, so a later read of
 * backupStates or backupCaches sees the last choice. When usage is null, both sizes are shown as
 * size(0).
 */
@Composable
fun HddScreenBackupContent(
    size: (Long) -> String,
    usage: HddStore.Usage?,
    backupStates: MutableState<Boolean>,
    backupCaches: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        CheckItem(
            text = stringResource(R.string.hdd_backup_states, size(usage?.states ?: 0L)),
            description = null,
            checked = backupStates.value,
            onChecked = { backupStates.value = it },
        )
        CheckItem(
            text = stringResource(R.string.hdd_backup_caches, size(usage?.caches ?: 0L)),
            description = stringResource(R.string.hdd_backup_caches_desc),
            checked = backupCaches.value,
            onChecked = { backupCaches.value = it },
        )
    }
}

/**
 * The made argument arrives already formatted, so this composable does no date handling.
 */
@Composable
fun HddScreenRestoreContent(made: String, restore: HddViewModel.Restore) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.hdd_restore_confirm, made))
        Spacer(modifier = Modifier.height(8.dp))
        Text(stringResource(
            if (restore.info.states) R.string.hdd_restore_states else R.string.hdd_restore_no_states
        ))
        // This extra note appears only when the backup holds no caches. The states line above
        // always shows, and it picks one of two strings.
        if (!restore.info.caches) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(stringResource(R.string.hdd_restore_caches))
        }
    }
}
