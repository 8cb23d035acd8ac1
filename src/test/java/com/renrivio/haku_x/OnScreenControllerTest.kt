/*
 * Each test gets a fresh controller, laid out at 1600×900 with touch look on, whose listener turns
 * every callback into a string: +X and -X for a button press and release, and the stick name with
 * x,y to one decimal for stick moves. Touch points come from OverlayStore's default layout for the
 * same size, so they land on the control centres the view uses. Tests compare the whole event
 * list, so both the order of the events and the absence of extra events are checked.
 */
package com.renrivio.haku_x

import android.view.MotionEvent
import com.renrivio.haku_x.OnScreenController.Button
import com.renrivio.haku_x.OnScreenController.Stick
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.overlay.OverlayStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OnScreenControllerTest {
    private val events = mutableListOf<String>()
    private val pad = OnScreenController(RuntimeEnvironment.getApplication()).apply {
        setControllerListener(object : OnScreenController.ControllerListener {
            override fun onButtonPressed(button: Button) { events += "+$button" }
            override fun onButtonReleased(button: Button) { events += "-$button" }
            override fun onStickMoved(stick: Stick, x: Float, y: Float) { events += "$stick %.1f,%.1f".format(x, y) }
        })
        // Touch look stays on, so touches outside any control can still drive a stick, as the
        // minimal-mode test shows.
        setTouchLook(true)
        // Laying the view out loads the layout for its size.
        layout(0, 0, 1600, 900)
    }
    /**
     * Must match the layout size above, or the centres would miss the controls.
     */
    private val controls = OverlayStore.defaults(1600f, 900f)

    private fun touch(action: Int, x: Float, y: Float) =
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun touchesOnAAndTheLeftStickReachTheListener() {
        val a = controls[ControlId.A]
        touch(MotionEvent.ACTION_DOWN, a.cx, a.cy)
        touch(MotionEvent.ACTION_UP, a.cx, a.cy)
        // Dragged past its rim the stick is at full deflection; up is negative on screen.
        val ls = controls[ControlId.LEFT_STICK]
        touch(MotionEvent.ACTION_DOWN, ls.cx, ls.cy)
        // Moving up by exactly the radius reaches the rim, which reports y -1.0.
        touch(MotionEvent.ACTION_MOVE, ls.cx, ls.cy - ls.radius)
        touch(MotionEvent.ACTION_UP, ls.cx, ls.cy - ls.radius)
        // The stick reports 0,0 when it is first touched and again when it is released, around the
        // deflection.
        assertEquals(listOf("+A", "-A", "LEFT 0.0,0.0", "LEFT 0.0,-1.0", "LEFT 0.0,0.0"), events)
    }

    @Test
    fun minimalModeHidesTheButtonsButKeepsTouchLook() {
        // In minimal mode A's spot sends no button event; the touch moves the RIGHT stick instead.
        pad.setMinimal(true)
        val a = controls[ControlId.A]
        touch(MotionEvent.ACTION_DOWN, a.cx, a.cy)
        touch(MotionEvent.ACTION_MOVE, a.cx + 5f, a.cy)
        touch(MotionEvent.ACTION_UP, a.cx + 5f, a.cy)
        // Releasing returns the stick to 0,0, and no +A or -A appears anywhere in the list.
        assertEquals(listOf("RIGHT 0.5,0.0", "RIGHT 0.0,0.0"), events)
    }
}
