package com.renrivio.haku_x.ui.hdd

import android.app.Application
import android.net.Uri

import com.renrivio.haku_x.data.hdd.Backup

import kotlinx.coroutines.CoroutineScope

/** Reads [uri]'s backup metadata, or null when it can't be read. */
class ReadBackupInfo(
    private val app: Application,
    private val uri: Uri,
) : suspend (CoroutineScope) -> Backup.Info? {
    /**
     * A null stream from the resolver throws inside runCatching, so a missing document yields null
     * like any read failure.
     */
    override suspend fun invoke(scope: CoroutineScope): Backup.Info? = runCatching { app.contentResolver.openInputStream(uri)!!.use { Backup.info(it) } }.getOrNull()
}
