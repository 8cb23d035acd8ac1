package com.renrivio.haku_x.ui.controllers

import android.hardware.input.InputManager
import android.view.InputDevice

import androidx.compose.runtime.MutableState

import com.renrivio.haku_x.data.Controllers

// Refreshes the connected controller list whenever an input device is added, removed or changed.
class ConnectedControllersListener(private val devices: MutableState<List<InputDevice>>) : InputManager.InputDeviceListener {
    /**
     * Each event reloads the whole list from Controllers; the device id is not used.
     */
    override fun onInputDeviceAdded(id: Int) { devices.value = Controllers.connected() }
    override fun onInputDeviceRemoved(id: Int) { devices.value = Controllers.connected() }
    override fun onInputDeviceChanged(id: Int) { devices.value = Controllers.connected() }
}
