package com.renrivio.haku_x.ui.update

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import kotlinx.coroutines.CoroutineScope

/** Scrolls the release notes by the given number of pixels. */
class ScrollNotes(
    private val scroll: ScrollState,
    private val by: Float,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused; scrollBy suspends until the scroll completes.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // A negative value scrolls back; scrolling stops at the content bounds.
        scroll.scrollBy(by)
    }
}
