/*
 * Lifecycle start-stop effect result that calls the view model's onStopped when the effect stops
 * or is disposed.
 */
package com.renrivio.haku_x.mc3

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

internal class EndSequenceOnStop(
    private val scope: LifecycleStartStopEffectScope,
    private val vm: Mc3ViewModel,
) : LifecycleStopOrDisposeEffectResult {

    override fun runStopOrDisposeEffect() {
        vm.onStopped()
    }
}
