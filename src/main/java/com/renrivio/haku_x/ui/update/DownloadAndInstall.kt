package com.renrivio.haku_x.ui.update

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Updates
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Downloads the release asset and hands it to the system installer, then
 * dismisses the dialog. Progress and failures are written to the dialog state;
 * cancellation is rethrown rather than reported, and the job state is cleared
 * either way.
 */
class DownloadAndInstall(
    private val context: Context,
    private val release: Updates.Release,
    private val onDismiss: () -> Unit,
    private val progress: MutableFloatState,
    private val error: MutableState<String?>,
    private val job: MutableState<Job?>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Meant to run as a launched job whose handle is stored in job, which finally clears.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val apk =
                Updates.download(context, release) { done, total ->
                    // Determinate only when the total length is known; otherwise -1.
                    progress.floatValue = if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else -1f
                }
            Updates.install(context, apk)
            // Only reached once install returns, so the dialog stays open on any failure.
            onDismiss()
        } catch (e: CancellationException) {
            // Rethrown so cancelling the job is not shown as a download error.
            throw e
        } catch (e: Exception) {
            // Falls back to the exception class name when the message is null.
            error.value = context.getString(R.string.update_download_failed, e.message ?: e.javaClass.simpleName)
        } finally {
            // Runs on success, failure and cancellation, so a new attempt can always start.
            job.value = null
        }
    }
}
