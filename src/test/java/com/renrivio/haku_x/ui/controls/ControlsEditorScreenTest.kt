package com.renrivio.haku_x.ui.controls

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.core.view.children
import com.renrivio.haku_x.OnScreenController
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.overlay.OverlayStore
import com.renrivio.haku_x.ui.theme.HakuXTheme
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h360dp")
class ControlsEditorScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.flatMap { views(it) }.orEmpty())
    private fun all() = views(rule.activity.window.decorView)
    private fun tap(text: String) = all().filterIsInstance<TextView>().first { it.text == text }.performClick()

    @Test
    fun movesAndResizesAControlDoneSavesItCancelRestoresIt() {
        var closed = 0
        rule.setContent { HakuXTheme { ControlsEditorScreen(onClose = { closed++ }) } }
        rule.waitForIdle()
        val pad = all().filterIsInstance<OnScreenController>().single()
        val w = pad.width.toFloat()
        val h = pad.height.toFloat()
        val a = OverlayStore.defaults(w, h)[ControlId.A]
        fun touch(action: Int, x: Float, y: Float) = pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

        // Drag A up and left, make it larger, and keep it.
        touch(MotionEvent.ACTION_DOWN, a.cx, a.cy)
        touch(MotionEvent.ACTION_MOVE, a.cx - 100f, a.cy - 50f)
        touch(MotionEvent.ACTION_UP, a.cx - 100f, a.cy - 50f)
        tap("+")
        tap("Done")
        val saved = JSONObject(File(rule.activity.filesDir, "overlay_layout.json").readText())
            .getJSONObject("controls").getJSONObject("A")
        assertEquals((a.cx - 100f) / w, saved.getDouble("x").toFloat(), 1e-4f)
        assertEquals((a.cy - 50f) / h, saved.getDouble("y").toFloat(), 1e-4f)
        assertEquals(a.radius * 1.1f / h, saved.getDouble("r").toFloat(), 1e-4f)

        // A further change is dropped by Cancel: A is back at its saved size.
        tap("+")
        assertEquals(121, pad.scalePercent())
        tap("Cancel")
        assertEquals(110, pad.scalePercent())
        assertEquals(2, closed)
    }
}
