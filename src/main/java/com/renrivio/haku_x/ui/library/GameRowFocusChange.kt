/*
 * Copies each focus change's isFocused value into the shared focused state.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

class GameRowFocusChange(
    private val focused: MutableState<Boolean>,
) : Function1<FocusState, Unit> {
    override fun invoke(it: FocusState) {
        focused.value = it.isFocused
    }
}
