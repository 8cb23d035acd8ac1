/*
 * Builds one Contents snapshot from the store's usage, saves, title data, caches and states, plus
 * console status and previous image, with the flag passed as false.
 */
package com.renrivio.haku_x.ui.hdd

import kotlinx.coroutines.CoroutineScope

/** Collects the current snapshot of the HDD contents. */
class ReadHddContents(private val model: HddViewModel) : suspend (CoroutineScope) -> HddViewModel.Contents {
    override suspend fun invoke(scope: CoroutineScope) = HddViewModel.Contents(
        model.store.usage(), model.store.saves(), model.store.titleData(), model.store.caches(), model.store.states(), false,
        model.console.status(), model.previousImage(),
    )
}
