package com.renrivio.haku_x.ui.settings

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.notify

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Checks for a newer release and surfaces the outcome. [checking] flips off as the check
 * resolves; exactly one of the release prompt, the "up to date" note, or the error note
 * is posted.
 */
class CheckForUpdate(
    private val context: Context,
    private val checking: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val scope: CoroutineScope,
    private val releasePrompt: MutableState<Updates.Release?>,
) : suspend (CoroutineScope) -> Unit {

    /**
     * Runs in the caller's coroutine; the snackbar posts go through the held scope instead, so
     * they do not block this check.
     */
    override suspend fun invoke(launchScope: CoroutineScope) {
        // runCatching also catches cancellation; a cancelled check (the screen left) is passed on
        // and posts no note.
        runCatching { Updates.check(context) }
            .onSuccess { release ->
                checking.value = false
                // A null release means no newer one was found; only then is the installed version
                // read for the note.
                if (release != null) {
                    releasePrompt.value = release
                } else {
                    val current = Updates.installedVersion(context)
                    snackbar.notify(scope, context.getString(R.string.update_none, current))
                }
            }
            .onFailure { failure ->
                checking.value = false
                if (failure is CancellationException) throw failure
                // Exceptions without a message fall back to the class name, so the note never
                // shows an empty reason.
                val reason = failure.message ?: failure.javaClass.simpleName
                snackbar.notify(scope, context.getString(R.string.update_check_failed, reason))
            }
    }
}
