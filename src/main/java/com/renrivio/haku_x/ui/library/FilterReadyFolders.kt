package com.renrivio.haku_x.ui.library

import android.app.Application
import android.net.Uri
import com.renrivio.haku_x.data.Storage
import kotlinx.coroutines.CoroutineScope

/** The subset of [folders] that [Storage] reports as ready. */
class FilterReadyFolders(
    private val folders: List<Uri>,
    private val app: Application,
) : suspend (CoroutineScope) -> List<Uri> {
    /**
     * Order of the given folders is kept; an empty list returns an empty list.
     */
    override suspend fun invoke(scope: CoroutineScope): List<Uri> = folders.filter { Storage.isFolderReady(app, it) }
}
