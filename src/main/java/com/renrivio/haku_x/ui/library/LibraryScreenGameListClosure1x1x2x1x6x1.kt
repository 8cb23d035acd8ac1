package com.renrivio.haku_x.ui.library

import androidx.compose.runtime.MutableState

import kotlin.Unit

class LibraryScreenGameListClosure1x1x2x1x6x1(
    private val menuFor: MutableState<String?>,
) : Function0<Unit> {
    /**
     * Closing with null hides the menu on every row, because no uri equals null.
     */
    override fun invoke() {
        menuFor.value = null
    }
}
