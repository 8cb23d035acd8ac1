package com.renrivio.haku_x.ui.library

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.renrivio.haku_x.data.Game

class GameRowMenuKey(
    private val game: Game,
    private val menuFor: MutableState<Uri?>,
) : Function1<KeyEvent, Boolean> {
    // Y or Menu opens the context menu on key up; both key down and key up are consumed.
    override fun invoke(it: KeyEvent): Boolean {
        // Other keys return false so they keep propagating, for example to list navigation.
        if (!isContextKey(it)) return false
        // Opening only on key up keeps the key up from reaching a newly focused menu item;
        // consuming key down too keeps both halves of the press away from other handlers.
        if (it.type == KeyEventType.KeyUp) {
            menuFor.value = game.uri
        }
        return true
    }
}

/** Y or Menu: the keys that open a game's context menu. */
internal fun isContextKey(ev: KeyEvent): Boolean = ev.key == Key.ButtonY || ev.key == Key.Menu
