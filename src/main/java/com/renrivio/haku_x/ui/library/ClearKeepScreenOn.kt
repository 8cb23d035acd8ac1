/*
 * Turns the view's keep-screen-on flag off when the Compose effect is disposed.
 */
package com.renrivio.haku_x.ui.library

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

class ClearKeepScreenOn(
    private val view: View,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = false
    }
}
