package com.renrivio.haku_x.ui.hdd

import android.app.Application

import com.renrivio.haku_x.data.hdd.Backup
import com.renrivio.haku_x.data.hdd.XboxHdd

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/** Restores the selected backup into the native store, reporting progress to the current job. */
class RestoreBackup(
    private val app: Application,
    private val restore: HddViewModel.Restore,
    private val model: HddViewModel,
) : suspend (CoroutineScope) -> Result<XboxHdd.Result> {
    /**
     * Any failure, including a null stream, is returned as a failed Result rather than thrown.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<XboxHdd.Result> = runCatching {
        // Falls back to -1 when the provider can't report the archive length.
        val length = runCatching { app.contentResolver.openAssetFileDescriptor(restore.uri, "r")!!.use { it.length } }.getOrDefault(-1L)
        // The length probe and this read open the document separately, so the probe's descriptor
        // is closed before restoring starts.
        app.contentResolver.openInputStream(restore.uri)!!.use { input ->
            Backup.restore(input, length, model.store.native) { done, total, step ->
                model._job.update { it?.copy(done = done, total = total, what = step) }
            }
        }
    }
}
