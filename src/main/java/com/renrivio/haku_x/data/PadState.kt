package com.renrivio.haku_x.data

import android.view.KeyEvent
import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sign

/**
 * Live controller input → an [XInput] output vector. Keys and motion axes are recorded as they
 * arrive; [compute] turns them into a [PadOut] for the active profile.
 */
class PadState {
    private val keys = HashSet<Int>()          // KeyEvent.KEYCODE_* currently down
    val axes = FloatArray(48)                  // MotionEvent.AXIS_* values

    /** Tracks key down/up; returns true if the set of pressed keys changed. */
    fun onKey(e: KeyEvent): Boolean = when (e.action) {
        KeyEvent.ACTION_DOWN -> keys.add(e.keyCode)
        KeyEvent.ACTION_UP -> keys.remove(e.keyCode)
        else -> false
    }

    fun onMotion(e: MotionEvent) {
        // Overwrites all 48 slots on every motion event, so a value never outlives the next event.
        for (a in axes.indices) axes[a] = e.getAxisValue(a)
    }

    /**
     * A key reads 1 or 0. An axis reads its value times dir, and an out-of-range axis reads 0.
     */
    fun value(b: Binding): Float = when (b) {
        is Binding.Key -> if (keys.contains(b.code)) 1f else 0f
        is Binding.Axis -> if (b.axis in axes.indices) axes[b.axis] * b.dir else 0f
    }

    /** Build the Xbox pad output from the raw controller state + the active profile. */
    fun compute(p: PadProfile, out: PadOut = PadOut()): PadOut {
        out.buttons = 0
        // Cleared first because a caller may pass the same out again, and a profile may bind no
        // source to a stick axis.
        out.lx = 0; out.ly = 0; out.rx = 0; out.ry = 0
        out.analog.fill(0)
        for (xi in XInput.entries) {
            val srcs = p.bind[xi] ?: continue
            if (xi.stick) {
                // signed dominant source, then per-axis deadzone + rescale
                var signed = 0f
                // Keeps the source with the largest magnitude and its sign. The strict > means a
                // tie keeps the earlier source.
                for (s in srcs) { val v = value(s); if (abs(v) > abs(signed)) signed = v }
                val dz = if (xi == XInput.LS_X || xi == XInput.LS_Y) p.deadzoneL else p.deadzoneR
                val mag = abs(signed)
                // Rescales past the deadzone so output starts at 0. For example, dz 0.2 and 0.6
                // give (0.6 - 0.2) / 0.8 = 0.5.
                val shaped = if (mag <= dz) 0f
                    else (sign(signed) * (mag - dz) / (1f - dz)).coerceIn(-1f, 1f)
                // Truncates toward zero: 0.5 * 32767 = 16383.5 becomes 16383.
                val code = (shaped * 32767f).toInt()
                when (xi) {
                    XInput.LS_X -> out.lx = code
                    XInput.LS_Y -> out.ly = code
                    XInput.RS_X -> out.rx = code
                    else -> out.ry = code
                }
            } else {
                // digital buttons, else analog values
                var m = 0f
                for (s in srcs) m = max(m, value(s))
                val bit = PadOut.DIGITAL[xi]
                if (bit != null) {
                    if (m >= p.threshold) out.buttons = out.buttons or bit
                } else {
                    val i = PadOut.ANALOG.indexOf(xi)
                    val code = (m.coerceIn(0f, 1f) * 255f).toInt()
                    // Several XInput entries may share one analog slot, so the larger value wins.
                    out.analog[i] = max(out.analog[i], code)
                }
            }
        }
        return out
    }
}
