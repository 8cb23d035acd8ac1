package com.renrivio.haku_x.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.data.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows the Turnip note once: when it hasn't been shown yet and Turnip is recommended for this
 * device, marks it as shown and raises [turnipNote].
 */
class TurnipNoteCheck(
    private val context: Context,
    private val turnipNote: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val prefs = AppPrefs(context)
        // Returns before any driver check, so once the flag is saved the note never shows again.
        if (prefs.turnipNoteShown) return
        // The Turnip check runs off the main thread; the flag and state are set back on the
        // caller's context.
        val turnip = withContext(Dispatchers.IO) { GpuDriverHelper.turnipRecommended(context) }
        if (turnip) {
            // Saved before raising the note, so it is marked shown even if it is never displayed.
            prefs.turnipNoteShown = true
            turnipNote.value = true
        }
    }
}
