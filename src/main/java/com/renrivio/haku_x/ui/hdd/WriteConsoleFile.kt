package com.renrivio.haku_x.ui.hdd

import android.app.Application
import android.net.Uri

import com.renrivio.haku_x.data.hdd.ConsoleFiles

import kotlinx.coroutines.CoroutineScope

/** Streams the selected document into the console file of the given [kind]. */
class WriteConsoleFile(
    private val app: Application,
    private val uri: Uri,
    private val model: HddViewModel,
    private val kind: ConsoleFiles.Kind,
) : suspend (CoroutineScope) -> Result<Unit> {
    /**
     * A null stream throws inside runCatching, so the caller sees a failed Result; the stream
     * closes even when set fails.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> = runCatching {
        app.contentResolver.openInputStream(uri)!!.use { model.console.set(kind, it) }
    }
}
