/*
 * Dismisses the game menu by setting menuFor, the Uri whose menu is open, to null.
 */
package com.renrivio.haku_x.ui.library

import android.net.Uri

import androidx.compose.runtime.MutableState

class GameMenuDismiss(
    private val menuFor: MutableState<Uri?>,
) : Function0<Unit> {
    override fun invoke() {
        menuFor.value = null
    }
}
