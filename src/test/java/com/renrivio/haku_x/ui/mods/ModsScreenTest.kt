/*
 * Checks that ModsScreen stores its toggles for game key 4D530064.1. Two switches are turned on,
 * the screen is removed and composed again through the open flag, and only those two read back as
 * on.
 */
package com.renrivio.haku_x.ui.mods

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModsScreenTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun switchedOnModsAndCheatsAreRemembered() {
        // The test assets ship two mods and two cheats for this release.
        var open by mutableStateOf(true)
        rule.setContent { if (open) ModsScreen("4D530064.1", "Blue Game", onBack = {}) }
        rule.onNodeWithText("No HUD").performClick()
        rule.onNodeWithText("Infinite health").performClick()

        // Closed and opened again, it reads the choices back.
        open = false
        // Lets the removal happen before the screen is composed again.
        rule.waitForIdle()
        open = true
        rule.onNodeWithText("No HUD").assertIsOn()
        rule.onNodeWithText("Infinite health").assertIsOn()
        rule.onNodeWithText("Faster intro").assertIsOff()
        rule.onNodeWithText("Unlock all").assertIsOff()
    }
}
