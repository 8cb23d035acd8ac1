/*
 * On a long press, plays long-press haptic feedback and then opens the row's context menu by
 * storing the game's uri in menuFor, the same state that GameMenuDismiss clears.
 */
package com.renrivio.haku_x.ui.library

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.renrivio.haku_x.data.Game

class GameRowLongPress(
    private val haptics: HapticFeedback,
    private val game: Game,
    private val menuFor: MutableState<Uri?>,
) : Function0<Unit> {
    override fun invoke() {
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        menuFor.value = game.uri
    }
}
