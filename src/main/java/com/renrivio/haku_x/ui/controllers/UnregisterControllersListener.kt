package com.renrivio.haku_x.ui.controllers

import android.hardware.input.InputManager

import androidx.compose.runtime.DisposableEffectResult

// Unregisters the device listener when the effect is disposed.
class UnregisterControllersListener(private val manager: InputManager, private val listener: ConnectedControllersListener) : DisposableEffectResult {
    /**
     * Must be the same listener instance that was registered, or it stays attached after the
     * screen leaves.
     */
    override fun dispose() = manager.unregisterInputDeviceListener(listener)
}
