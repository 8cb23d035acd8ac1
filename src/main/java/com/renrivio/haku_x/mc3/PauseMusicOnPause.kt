/*
 * Lifecycle resume-pause effect result that pauses the view model's music whenever the effect
 * pauses or is disposed.
 */
package com.renrivio.haku_x.mc3

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class PauseMusicOnPause(
    private val scope: LifecycleResumePauseEffectScope,
    private val vm: Mc3ViewModel,
) : LifecyclePauseOrDisposeEffectResult {

    override fun runPauseOrOnDisposeEffect() {
        vm.music.pause()
    }
}
