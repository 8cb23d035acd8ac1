package com.renrivio.haku_x.ui.controllers

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.renrivio.haku_x.data.Controllers
import com.renrivio.haku_x.data.PlayerSlot
import com.renrivio.haku_x.testing.TestPads
import com.renrivio.haku_x.ui.theme.HakuXTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ControllersScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun listsAConnectedPadAndSavesASeatSetToIt() {
        TestPads.plug(5, "Arcade Pad")
        val mapped = mutableListOf<Int>()
        rule.setContent { HakuXTheme { ControllersScreen(onBack = {}, onMap = { mapped += it }) } }

        // Player 1 is automatic and takes the only pad.
        rule.onNodeWithText("Automatic (Arcade Pad)").assertIsDisplayed()
        rule.onNodeWithText("Player 2").performClick()
        rule.onNode(hasText("Arcade Pad") and isSelectable()).performClick()
        val slots = Controllers.load(RuntimeEnvironment.getApplication()).slots
        assertEquals(PlayerSlot("device", "u:pad-5", "Arcade Pad"), slots[1])
        // The pad now plays as player 2; tapping it opens its mapping.
        rule.onNodeWithText("Player 2 · Default mapping").performScrollTo().performClick()
        assertEquals(listOf(5), mapped)
    }
}
