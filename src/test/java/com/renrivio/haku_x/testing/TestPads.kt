package com.renrivio.haku_x.testing

import android.hardware.input.InputManager
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowInputManager

/** Game controllers plugged into Robolectric's input manager, and the events they send. */
object TestPads {
    fun plug(id: Int, name: String): InputDevice {
        val pad = InputDeviceBuilder.newBuilder()
            .setId(id).setName(name).setDescriptor("pad-$id").setExternal(true)
            .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
            .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
            .build()
        val im = RuntimeEnvironment.getApplication().getSystemService(InputManager::class.java)
        Shadow.extract<ShadowInputManager>(im).addInputDevice(pad)
        return pad
    }

    fun key(device: Int, action: Int, code: Int): KeyEvent {
        val t = SystemClock.uptimeMillis()
        return KeyEvent(t, t, action, code, 0, 0, device, 0, 0, InputDevice.SOURCE_GAMEPAD)
    }

    /** A joystick move with the given (axis, value) pairs. */
    fun stick(device: Int, vararg axes: Pair<Int, Float>): MotionEvent {
        val coords = MotionEvent.PointerCoords().apply { for ((a, v) in axes) setAxisValue(a, v) }
        val props = MotionEvent.PointerProperties().apply { id = 0 }
        val t = SystemClock.uptimeMillis()
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, arrayOf(props), arrayOf(coords),
            0, 0, 1f, 1f, device, 0, InputDevice.SOURCE_JOYSTICK, 0)
    }
}
