package com.renrivio.haku_x.mc3

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal result with no cleanup; the effect leaves nothing behind.
 */
internal class ImmersiveNoCleanup : DisposableEffectResult {
    override fun dispose() {
        // Nothing to undo when the effect leaves.
    }
}
