package com.renrivio.haku_x.input

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import com.renrivio.haku_x.data.Binding
import com.renrivio.haku_x.data.Controllers
import com.renrivio.haku_x.data.PadOut
import com.renrivio.haku_x.data.PadProfile
import com.renrivio.haku_x.data.PadState

/**
 * Routes each connected game controller to a player port (0..3) by the saved seats, turns its
 * events into that port's pad state through the pad's profile, and hands the state to [send].
 * [rumble] reads a port's rumble: the left (heavy) motor's speed in the high 16 bits, the right
 * motor's in the low 16 bits, 0 for still.
 */
class PadRouter(
    private val context: Context,
    private val send: (Int, PadOut) -> Unit,
    private val rumble: (Int) -> Int,
) {
    private var config = Controllers.load(context)

    /** Device id → port. */
    var assignment: Map<Int, Int> = emptyMap()
        private set

    private val profiles = HashMap<Int, PadProfile>()
    private val states = HashMap<Int, PadState>()
    private val outs = HashMap<Int, PadOut>()
    private val rumbling = HashMap<Int, Int>()

    /** Re-reads the seats and profiles, then reassigns. */
    fun reload() {
        config = Controllers.load(context)
        profiles.clear()
        reassign()
    }

    fun reassign() {
        val devices = Controllers.connected()
        val before = assignment
        assignment = config.assign(devices)
        for (d in devices) if (d.id in assignment) profiles.getOrPut(d.id) { config.profileFor(d) }
        profiles.keys.retainAll(assignment.keys)
        states.keys.retainAll(assignment.keys)
        outs.keys.retainAll(assignment.keys)
        // A port whose pad left or moved must not keep its buttons held.
        for ((dev, port) in before) {
            if (assignment[dev] != port) {
                stop(dev)
                if (port !in assignment.values) send(port, PadOut())
            }
        }
    }

    /** Whether the key is one the pad's profile binds, so it belongs to the game. */
    fun bindsKey(event: KeyEvent): Boolean {
        val p = profiles[event.deviceId] ?: return false
        return p.bind.values.any { list -> list.any { it is Binding.Key && it.code == event.keyCode } }
    }

    fun onKey(event: KeyEvent): Boolean {
        // Keys the profile leaves unbound (the guide button, say) stay with the activity.
        if (!bindsKey(event)) return false
        states.getOrPut(event.deviceId) { PadState() }.onKey(event)
        update(event.deviceId)
        return true
    }

    fun onMotion(event: MotionEvent): Boolean {
        if (event.deviceId !in assignment || !event.isFromSource(InputDevice.SOURCE_JOYSTICK)) return false
        states.getOrPut(event.deviceId) { PadState() }.onMotion(event)
        update(event.deviceId)
        return true
    }

    private fun update(dev: Int) {
        val port = assignment[dev] ?: return
        val profile = profiles[dev] ?: return
        val out = states.getValue(dev).compute(profile, outs.getOrPut(dev) { PadOut() })
        send(port, out)
    }

    /** Drives each routed pad's vibrator by its port's rumble, when that changed. */
    fun pollRumble() {
        for ((dev, port) in assignment) {
            val value = rumble(port)
            if (value == (rumbling[dev] ?: 0)) continue
            rumbling[dev] = value
            val vibrator = vibratorOf(dev) ?: continue
            val speed = maxOf(value ushr 16, value and 0xFFFF)
            if (speed == 0) {
                vibrator.cancel()
            } else {
                // Repeats until the next change; amplitude 1..255 from the faster motor.
                val amp = (speed / 257).coerceIn(1, 255)
                vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(RUMBLE_STEP_MS), intArrayOf(amp), 0))
            }
        }
    }

    fun stopRumble() {
        for (dev in rumbling.keys.toList()) stop(dev)
    }

    private fun stop(dev: Int) {
        if (rumbling.remove(dev) != null) vibratorOf(dev)?.cancel()
    }

    @Suppress("DEPRECATION")
    private fun vibratorOf(dev: Int): Vibrator? =
        InputDevice.getDevice(dev)?.vibrator?.takeIf { it.hasVibrator() }

    private companion object {
        const val RUMBLE_STEP_MS = 1000L
    }
}
