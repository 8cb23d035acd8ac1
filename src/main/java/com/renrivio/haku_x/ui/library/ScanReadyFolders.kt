/*
 * Wraps GameScanner's scan of an already-filtered folder list as a suspend function that takes a
 * coroutine scope.
 */
package com.renrivio.haku_x.ui.library

import android.app.Application
import android.net.Uri
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameScanner
import kotlinx.coroutines.CoroutineScope

/** Scans the given ready folders for games. */
class ScanReadyFolders(
    private val app: Application,
    private val ready: List<Uri>,
) : suspend (CoroutineScope) -> List<Game> {
    /**
     * Hands the whole ready list to GameScanner in one call.
     */
    override suspend fun invoke(scope: CoroutineScope): List<Game> = GameScanner.scan(app, ready)
}
