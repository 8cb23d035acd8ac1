/*
 * Holds one pad's output state: a digital button bitmask, four stick axes and eight analog button
 * values. active tests any single input against that state, and packedAnalog folds the analog
 * values into one 64-bit number.
 */
package com.renrivio.haku_x.data

/** Output pad state: digital button bits, stick axes and the eight analog buttons. */
class PadOut {
    /**
     * Bits come from the values in DIGITAL.
     */
    var buttons = 0
    var lx = 0
    var ly = 0
    var rx = 0
    var ry = 0
    // a,b,x,y,black,white,lt,rt
    val analog = IntArray(8)

    companion object {
        val DIGITAL = mapOf(
            XInput.DPAD_UP to 0x01, XInput.DPAD_DOWN to 0x02,
            XInput.DPAD_LEFT to 0x04, XInput.DPAD_RIGHT to 0x08,
            XInput.START to 0x10, XInput.BACK to 0x20,
            XInput.LTHUMB to 0x40, XInput.RTHUMB to 0x80,
        )
        val ANALOG = listOf(
            XInput.A, XInput.B, XInput.X, XInput.Y,
            XInput.BLACK, XInput.WHITE, XInput.LT, XInput.RT,
        )
    }

    /** a,b,x,y,black,white,lt,rt packed one byte each */
    fun packedAnalog(): Long {
        var ab = 0L
        // A lands in the lowest byte and RT in the highest; values are clamped, so 300 becomes
        // 0xFF and -5 becomes 0.
        for (i in 0 until 8) ab = ab or (analog[i].coerceIn(0, 255).toLong() shl (i * 8))
        return ab
    }

    fun active(input: XInput): Boolean = when (input) {
        XInput.A -> analog[0] > 0
        XInput.B -> analog[1] > 0
        XInput.X -> analog[2] > 0
        XInput.Y -> analog[3] > 0
        XInput.BLACK -> analog[4] > 0
        XInput.WHITE -> analog[5] > 0
        XInput.LT -> analog[6] > 0
        XInput.RT -> analog[7] > 0
        XInput.LS_X -> lx != 0
        XInput.LS_Y -> ly != 0
        XInput.RS_X -> rx != 0
        XInput.RS_Y -> ry != 0
        else -> buttons and (DIGITAL[input] ?: 0) != 0
    }
}
