package com.renrivio.haku_x.ui.library

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester

import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.ModCatalog
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.ui.common.rememberFocusOnShow

import kotlin.Unit

// Context menu entries for a single game in the library list.
class LibraryScreenGameListClosure1x1x2x1x7(
    private val onGameSettings: (Game, DiscInfo?) -> Unit,
    private val game: Game,
    private val disc: DiscInfo?,
    private val hasStates: Boolean,
    private val store: SaveStateStore,
    private val context: Context,
    private val key: String,
    private val onMods: (Game, DiscInfo?) -> Unit,
    private val onConvert: (Game) -> Unit,
    private val menuFor: MutableState<String?>,
    private val statesFor: MutableState<Pair<Game, SaveStateStore>?>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(dropdownMenuScope: ColumnScope) {
        // Requests focus on the first item when the menu opens, so key or controller input can
        // navigate it without touch.
        val focusRequester = rememberFocusOnShow()
        val modifier = Modifier.focusRequester(focusRequester)
        DropdownMenuItem(
            text = `ComposableSingletons$LibraryScreenKt`.INSTANCE.`getLambda$594027486$app_debug`(),
            onClick = remember(onGameSettings, game, disc) {
                {
                    // Closing the menu before the callback means that a screen or dialog opened by
                    // the callback appears with the menu already gone.
                    menuFor.value = null
                    onGameSettings(game, disc)
                }
            },
            modifier = modifier,
            leadingIcon = `ComposableSingletons$LibraryScreenKt`.INSTANCE.`getLambda$1080146209$app_debug`(),
        )
        // The save states entry is shown only when hasStates is true.
        if (hasStates) {
            DropdownMenuItem(
                text = `ComposableSingletons$LibraryScreenKt`.INSTANCE
                    .`getLambda$_67506183$app_debug`(),
                onClick = remember(game, store) {
                    {
                        menuFor.value = null
                        // Setting statesFor to the game and its store hands both to the UI that
                        // shows the save states.
                        statesFor.value = game to store
                    }
                },
                leadingIcon = `ComposableSingletons$LibraryScreenKt`.INSTANCE
                    .`getLambda$160959868$app_debug`(),
            )
        }
        // Mods need disc info and a catalogue entry for key; with a null disc the entry is hidden.
        if (disc != null && ModCatalog.has(context, key)) {
            DropdownMenuItem(
                text = `ComposableSingletons$LibraryScreenKt`.INSTANCE
                    .`getLambda$471360560$app_debug`(),
                onClick = remember(onMods, game, disc) {
                    {
                        menuFor.value = null
                        onMods(game, disc)
                    }
                },
                leadingIcon = `ComposableSingletons$LibraryScreenKt`.INSTANCE
                    .`getLambda$983903475$app_debug`(),
            )
        }
        // Conversion is offered only for discs marked as full dumps.
        if (disc != null && disc.isFullDump) {
            DropdownMenuItem(
                text = `ComposableSingletons$LibraryScreenKt`.INSTANCE
                    .`getLambda$1534549169$app_debug`(),
                onClick = remember(onConvert, game) {
                    {
                        menuFor.value = null
                        onConvert(game)
                    }
                },
                leadingIcon = `ComposableSingletons$LibraryScreenKt`.INSTANCE
                    .`getLambda$2047092084$app_debug`(),
            )
        }
    }
}
