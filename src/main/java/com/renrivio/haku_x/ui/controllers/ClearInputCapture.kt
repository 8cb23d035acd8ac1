package com.renrivio.haku_x.ui.controllers

import androidx.compose.runtime.DisposableEffectResult

import com.renrivio.haku_x.input.InputCapture

// Removes the shared InputCapture listener when the mapping screen's effect is disposed.
class ClearInputCapture : DisposableEffectResult {
    /**
     * Passing null removes whatever listener is installed, since InputCapture holds a single
     * shared one.
     */
    override fun dispose() = InputCapture.setListener(null)
}
