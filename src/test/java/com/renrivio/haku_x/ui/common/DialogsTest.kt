package com.renrivio.haku_x.ui.common

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renrivio.haku_x.ui.theme.HakuXTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// No screen that uses these dialogs is in the build yet: a bare host shows them in the app's theme.
@RunWith(RobolectricTestRunner::class)
class DialogsTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun choiceDialogHandsBackThePickedValueAndCancelCloses() {
        val events = mutableListOf<Any?>()
        rule.setContent {
            HakuXTheme {
                ChoiceDialog(
                    title = "Scale",
                    choices = listOf(1 to "1x", 2 to "2x", 3 to "3x"),
                    selected = 1,
                    onPick = { events += it },
                    onClose = { events += "closed" },
                )
            }
        }
        rule.onNodeWithText("3x").performClick()
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(listOf<Any?>(3, "closed"), events)
    }

    @Test
    fun confirmDialogButtonsConfirmAndDismiss() {
        val events = mutableListOf<String>()
        rule.setContent {
            HakuXTheme {
                ConfirmDialog(
                    title = "Delete slot",
                    text = "Delete slot 2?",
                    confirm = "Delete",
                    onConfirm = { events += "confirm" },
                    onDismiss = { events += "dismiss" },
                    dismiss = "Later",
                )
            }
        }
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Later").performClick()
        assertEquals(listOf("confirm", "dismiss"), events)
    }
}
