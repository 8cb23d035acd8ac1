package com.renrivio.haku_x.input

import android.view.KeyEvent
import android.view.MotionEvent
import org.robolectric.RuntimeEnvironment
import com.renrivio.haku_x.data.Controllers
import com.renrivio.haku_x.data.PlayerSlot
import com.renrivio.haku_x.data.XInput
import com.renrivio.haku_x.testing.TestPads
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PadRouterTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun padsDriveTheirPortsAndAnOffSeatIsSkipped() {
        TestPads.plug(4, "Pad One")
        TestPads.plug(7, "Pad Two")
        // Player 2 is off, so the second pad sits in the next automatic seat, player 3.
        Controllers.save(context, Controllers.Config(slots = listOf(PlayerSlot(), PlayerSlot("off"), PlayerSlot(), PlayerSlot())))
        val sent = mutableListOf<String>()
        val router = PadRouter(context, { port, out ->
            sent += "$port:${out.buttons}:${out.packedAnalog()}:${out.lx},${out.ly}"
        }, { 0 })
        router.reload()
        assertEquals(mapOf(4 to 0, 7 to 2), router.assignment)

        assertTrue(router.onKey(TestPads.key(4, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)))
        assertTrue(router.onKey(TestPads.key(7, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START)))
        // The default profile inverts Android's y: pushing up is positive.
        assertTrue(router.onMotion(TestPads.stick(7, MotionEvent.AXIS_X to 1f, MotionEvent.AXIS_Y to -1f)))
        // The guide button is bound by no profile: the activity keeps it for its menu.
        assertFalse(router.onKey(TestPads.key(4, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE)))
        assertEquals(listOf("0:0:255:0,0", "2:16:0:0,0", "2:16:0:32767,32767"), sent)
    }

    @Test
    fun aStickAxisThatTheNewProfileLeavesUnboundReadsCentred() {
        val pad = TestPads.plug(5, "Pad")
        val sent = mutableListOf<String>()
        val router = PadRouter(context, { _, out -> sent += "${out.lx},${out.ly}" }, { 0 })
        router.reload()
        router.onMotion(TestPads.stick(5, MotionEvent.AXIS_X to 1f))
        // The pad's own mapping now binds nothing to the left stick's x.
        val own = Controllers.defaults(pad).let { it.copy(bind = it.bind - XInput.LS_X) }
        Controllers.save(context, Controllers.Config(profiles = mapOf(Controllers.unitKey(pad) to own)))
        router.reload()
        router.onMotion(TestPads.stick(5, MotionEvent.AXIS_X to 1f))
        assertEquals(listOf("32767,0", "0,0"), sent)
    }
}
