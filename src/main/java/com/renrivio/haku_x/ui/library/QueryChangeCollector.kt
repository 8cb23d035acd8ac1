/*
 * Passes each collected query to the callback the State holds at emit time, not at construction.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class QueryChangeCollector(
    private val change: State<(String) -> Unit>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        change.value.invoke(value)
    }
}
