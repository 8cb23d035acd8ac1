/*
 * Builds the dropdown entries for one game's context menu inside a ColumnScope. Settings is always
 * shown, Load state needs hasStates, Mods needs a disc plus a ModCatalog entry for key, and
 * Convert needs a disc that is a full dump. Every entry first sets menuFor to null, which closes
 * the menu. It then passes its work to a callback, or for Load state to statesFor.
 */
package com.renrivio.haku_x.ui.library

import android.net.Uri

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource

import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.ModCatalog
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.ui.common.rememberFocusOnShow

// Context menu entries for a single game in the library list (GameListItem calls it in its
// DropdownMenu).
class GameMenuItems(
    private val onGameSettings: (Game, DiscInfo?) -> Unit,
    private val game: Game,
    private val disc: DiscInfo?,
    private val hasStates: Boolean,
    private val store: SaveStateStore,
    private val context: Context,
    private val key: String,
    private val onMods: (Game, DiscInfo?) -> Unit,
    private val onConvert: (Game) -> Unit,
    private val menuFor: MutableState<Uri?>,
    private val statesFor: MutableState<Pair<Game, SaveStateStore>?>,
) {
    @Composable
    operator fun invoke(dropdownMenuScope: ColumnScope) {
        // The focus modifier is attached only to Settings, the first entry and the only one that
        // is always present.
        val focusRequester = rememberFocusOnShow()
        val modifier = Modifier.focusRequester(focusRequester)
        DropdownMenuItem(
            text = { Text(stringResource(R.string.library_menu_settings)) },
            onClick = remember(onGameSettings, game, disc) {
                {
                    // Each entry clears menuFor first, so the menu is closed before its action
                    // runs.
                    menuFor.value = null
                    onGameSettings(game, disc)
                }
            },
            modifier = modifier,
            leadingIcon = { Icon(Icons.Default.Settings, null) },
        )
        // Without saved states the Load state entry is left out entirely rather than disabled.
        if (hasStates) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.library_menu_load_state)) },
                onClick = remember(game, store) {
                    {
                        menuFor.value = null
                        // Loading a state uses no callback: the game and its store are written as
                        // a pair into statesFor for whatever reads that state.
                        statesFor.value = game to store
                    }
                },
                leadingIcon = { Icon(Icons.Default.PlayArrow, null) },
            )
        }
        // Because of the && short-circuit, a null disc hides this entry without the ModCatalog.has
        // lookup, which otherwise runs on every recomposition.
        if (disc != null && ModCatalog.has(context, key)) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.library_menu_mods)) },
                onClick = remember(onMods, game, disc) {
                    {
                        menuFor.value = null
                        onMods(game, disc)
                    }
                },
                leadingIcon = { Icon(Icons.Default.Build, null) },
            )
        }
        // Conversion is offered only when isFullDump is true, and the callback receives only the
        // game, not the disc.
        if (disc != null && disc.isFullDump) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.library_menu_convert)) },
                onClick = remember(onConvert, game) {
                    {
                        menuFor.value = null
                        onConvert(game)
                    }
                },
                leadingIcon = { Icon(Icons.Default.Refresh, null) },
            )
        }
    }
}
