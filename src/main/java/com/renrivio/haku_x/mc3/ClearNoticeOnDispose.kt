/*
 * Compose disposable-effect result that clears the view model's notice when disposed.
 */
package com.renrivio.haku_x.mc3

import androidx.compose.runtime.DisposableEffectResult

internal class ClearNoticeOnDispose(private val vm: Mc3ViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.clearNotice()
    }
}
