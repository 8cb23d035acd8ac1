package com.renrivio.haku_x.mc3

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal result with no cleanup; the effect leaves nothing behind.
 */
internal class Mc3ScreensMc3ImmersiveLambdaInlinedOnDisposeClosure0x0x1 : DisposableEffectResult {
    override fun dispose() {
        // Nothing to undo when the effect leaves.
    }
}
