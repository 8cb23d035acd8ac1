package com.renrivio.haku_x.ui.driver

import kotlinx.coroutines.CoroutineScope

/** Run [work], refresh the model, then publish the notice [work] returned. */
class ChangeThenNotify(
    private val work: suspend () -> String,
    private val model: GpuDriverViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val notice = work()
        // Refresh before publishing, so the notice arrives after the state already reflects the
        // change made by work.
        model.refresh()
        model._notice.value = notice
    }
}
