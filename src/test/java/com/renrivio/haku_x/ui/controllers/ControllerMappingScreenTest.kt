package com.renrivio.haku_x.ui.controllers

import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.renrivio.haku_x.data.Binding
import com.renrivio.haku_x.data.Controllers
import com.renrivio.haku_x.data.XInput
import com.renrivio.haku_x.input.InputCapture
import com.renrivio.haku_x.testing.TestPads
import com.renrivio.haku_x.ui.theme.HakuXTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ControllerMappingScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun capturesAKeyAsABindingAndTheTestFollowsThePad() {
        val pad = TestPads.plug(6, "Arcade Pad")
        var open by mutableStateOf(true)
        rule.setContent { HakuXTheme { if (open) ControllerMappingScreen(deviceId = 6, onBack = {}) } }

        // Bind the A input to the pad's C key: the key the launcher sees goes to the capture.
        rule.onNodeWithText("A").performScrollTo().performClick()
        assertTrue(InputCapture.dispatch(TestPads.key(6, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_C)))
        rule.onNodeWithText(Controllers.label(Binding.Key(KeyEvent.KEYCODE_BUTTON_C))).assertExists()
        val saved = Controllers.load(RuntimeEnvironment.getApplication()).profileFor(pad)
        assertEquals(listOf(Binding.Key(KeyEvent.KEYCODE_BUTTON_C)), saved.bind[XInput.A])
        // Another device's events are not this screen's.
        assertFalse(InputCapture.dispatch(TestPads.key(9, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_C)))

        rule.onNodeWithText("Test inputs").performScrollTo().performClick()
        // C is still held from the capture.
        InputCapture.dispatch(TestPads.stick(6, MotionEvent.AXIS_X to 0.5f))
        rule.onNodeWithText("A  LS (0.50, 0.00)").assertIsDisplayed()

        // Leaving the screen hands the pad back to the app.
        open = false
        rule.waitForIdle()
        assertNull(InputCapture.listener)
    }
}
