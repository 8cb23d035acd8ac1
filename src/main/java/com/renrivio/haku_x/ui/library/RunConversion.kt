package com.renrivio.haku_x.ui.library

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.XisoConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Runs [conversion], records a successful result in the disc info cache, then publishes the outcome. */
class RunConversion(
    private val info: DiscInfo?,
    private val model: LibraryViewModel,
    private val app: Application,
    private val folder: Uri,
    private val conversion: Conversion,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Runs the blocking conversion on IO, pushing progress onto the state and
        // stopping once the conversion is cancelled or its scope ends.
        val result =
            withContext(Dispatchers.IO) {
                // Captured so the cancel check can see whether this IO block is still active.
                val ctx = coroutineContext
                // Tick the progress counter at most every 250ms, but always show the
                // final (done == total) update.
                var shown = 0L
                XisoConverter.convert(
                    app,
                    folder,
                    conversion.game,
                    progress = { done, total ->
                        val now = SystemClock.uptimeMillis()
                        if (now - shown >= 250L || done == total) {
                            shown = now
                            model._state.update {
                                it.copy(conversion = it.conversion?.copy(done = done, total = total))
                            }
                        }
                    },
                    cancelled = { model.cancelConversion || !ctx.isActive },
                )
            }
        when (result) {
            is XisoConverter.Result.Done -> {
                // Without the original's disc info the cache cannot be updated for the new file,
                // but the success is still published.
                if (info != null) {
                    withContext(Dispatchers.IO) {
                        // The output is placed beside the original: "a/b/game.iso" gives dir "a/b"
                        // and "a/b/<output>"; a root-level game has no slash, so dir is empty and
                        // the output name stands alone.
                        val dir = conversion.game.relativePath.substringBeforeLast('/', "")
                        val outRel = if (dir.isEmpty()) conversion.output else "$dir/${conversion.output}"
                        model.discInfo.converted(
                            from = conversion.game,
                            info = info,
                            to =
                                Game(
                                    title = conversion.game.title,
                                    uri = result.xiso.uri,
                                    relativePath = outRel,
                                    sizeBytes = result.xiso.length(),
                                    folder = folder,
                                ),
                        )
                    }
                }
                // Published after the cache update so that the refresh below finds the converted
                // game's info already cached.
                model._state.update {
                    it.copy(conversion = conversion.copy(phase = Conversion.Phase.DONE, originalMoved = result.originalMoved))
                }
                model.refresh() // the converted game (and, if moved, the original) are now in / out of the list
            }
            is XisoConverter.Result.Failed ->
                model._state.update { it.copy(conversion = conversion.copy(phase = Conversion.Phase.FAILED, error = result.message)) }
            // Unlike a failure, cancelling leaves no conversion state behind, so nothing is shown
            // afterwards.
            XisoConverter.Result.Cancelled ->
                model._state.update { it.copy(conversion = null) } // cancelled: clear the conversion
        }
    }
}
