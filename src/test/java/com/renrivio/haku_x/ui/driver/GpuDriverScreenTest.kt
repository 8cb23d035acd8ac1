package com.renrivio.haku_x.ui.driver

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpuDriverScreenTest {
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private fun shown(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun addedDriverIsShownAndTheSystemDriverCanBeChosen() {
        val docs = DriverDocs(tmp.newFolder("docs"))
        val zip = docs.zip("turnip.zip", DriverDocs.meta("Turnip"))
        rule.setContent { GpuDriverScreen(onBack = {}) }
        shown("No driver packages installed yet.")

        // The document picker hands back the driver zip.
        rule.onNodeWithText("Add driver").performClick()
        rule.waitForIdle()
        val activity = shadowOf(rule.activity)
        val picker = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(zip))
        shown("Turnip")
        rule.onNodeWithText("Version 24.1\nBy Mesa").assertExists()

        rule.onNodeWithText("Turnip").performClick()
        shown("Now using Turnip")
        rule.onNodeWithText("Turnip").assertIsSelected()
        rule.onNodeWithText("System driver").assertIsNotSelected()

        rule.onNodeWithText("System driver").performClick()
        shown("Now using the system driver")
        rule.onNodeWithText("System driver").assertIsSelected()
        rule.onNodeWithText("Turnip").assertIsNotSelected()
    }
}
