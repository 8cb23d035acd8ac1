/*
 * Draws one row of the game library grid and, while the shared menuFor state holds this game's
 * URI, a dropdown of per-game actions anchored to it. The class keeps the lists, maps, styles and
 * callbacks, and the grid calls invoke once per index to build a row. A click launches the game. A
 * long press (with haptic feedback) or a context key stores the game's URI in menuFor, and
 * dismissing resets it to null. Because menuFor holds a single URI, only rows whose game URI
 * matches it show a menu, and the save-state store is only built while that menu is open.
 */
package com.renrivio.haku_x.ui.library

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.SaveStateStore

/**
 * Content lambda for one game row in [GameList].
 */
@Suppress("RedundantVisibilityModifier")
public class GameListItem(
    private val items: List<Game>,
    private val infos: Map<Uri, DiscInfo>,
    private val shape: RoundedCornerShape,
    private val colors: ColorScheme,
    private val haptics: HapticFeedback,
    private val onLaunch: (Game) -> Unit,
    private val menuFor: MutableState<Uri?>,
    private val icons: Map<Uri, ImageBitmap?>,
    private val iconShape: RoundedCornerShape,
    private val landscape: Boolean,
    private val titleStyle: TextStyle,
    private val idStyle: TextStyle,
    private val context: Context,
    private val onGameSettings: (Game, DiscInfo?) -> Unit,
    private val onMods: (Game, DiscInfo?) -> Unit,
    private val onConvert: (Game) -> Unit,
    private val statesFor: MutableState<Pair<Game, SaveStateStore>?>,
) {
    @Suppress("CyclomaticComplexMethod", "CognitiveComplexMethod")
    @Composable
    public operator fun invoke(scope: LazyGridItemScope, idx: Int) {
        // idx must lie within items, or the lookup throws.
        val game = items[idx]
        // Null when no disc info is stored for this URI; the id line and the override key below
        // both handle that case.
        val info = infos[game.uri]
        // Focus is held per row and only drives the border: 2.dp in the primary colour when
        // focused, 1.dp in outlineVariant otherwise.
        val focused = remember { mutableStateOf(false) }
        val onFocus = remember {
            { st: FocusState -> focused.value = st.isFocused }
        }
        // A context key opens this game's menu.
        val onKey = remember(game) {
            { ev: androidx.compose.ui.input.key.KeyEvent ->
                isContextKey(ev) && run {
                    // Writing the URI replaces any other row's open menu. Returning true consumes
                    // the key, while other keys return false and pass on.
                    menuFor.value = game.uri
                    true
                }
            }
        }
        // Keyed on haptics and game, so a reused grid slot showing another game gets a lambda that
        // opens that game's menu.
        val onLong = remember(haptics, game) {
            {
                haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                menuFor.value = game.uri
                Unit
            }
        }
        val onLaunchClick = remember(onLaunch, game) { { onLaunch(game) } }
        val borderW = if (focused.value) 2.dp else 1.dp
        val borderC = if (focused.value) colors.primary else colors.outlineVariant
        Box(contentAlignment = Alignment.TopStart) {
            @Suppress("DEPRECATION")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(colors.surface)
                    .border(borderW, borderC, shape)
                    .onFocusChanged(onFocus)
                    .onKeyEvent(onKey)
                    .combinedClickable(
                        onClick = onLaunchClick,
                        onLongClick = onLong,
                    )
                    .padding(start = 8.dp, end = 12.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is null when the map has no entry or stores null for this URI.
                TitleIcon(
                    game = game,
                    icon = icons[game.uri],
                    shape = iconShape,
                    containerColor = colors.surfaceVariant,
                    letterColor = colors.onSurfaceVariant,
                )
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 12.dp, end = 8.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // In landscape the title is cut to one line with an ellipsis. Otherwise it
                    // wraps freely.
                    Text(
                        text = game.title,
                        style = titleStyle,
                        maxLines = if (landscape) 1 else Int.MAX_VALUE,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A titleId of 0 counts as unknown, so the id line needs both disc info and a
                    // nonzero id.
                    if (info != null && info.titleId != 0L) {
                        IdLine(disc = info, style = idStyle)
                    }
                }
            }
            // The menu exists in composition only while the shared state matches this row, so it
            // is removed as soon as menuFor changes.
            if (menuFor.value == game.uri) {
                // Without disc info, titleId and version both fall back to 0L, and only
                // relativePath then sets the key apart from other games.
                val key = remember(game.uri, info) {
                    GameOverrides.gameKey(
                        info?.titleId ?: 0L,
                        info?.version ?: 0L,
                        game.relativePath,
                    )
                }
                // A new store is built only when the key changes, not on every recomposition.
                val states = remember(key) {
                    SaveStateStore(context, key, game.uri.toString())
                }
                // saved() is read once per store instance, so the flag does not re-read while the
                // menu stays open.
                val hasStates = remember(states) { states.saved().isNotEmpty() }
                // Clearing to null closes the menu on every row.
                val dismiss = remember { { menuFor.value = null } }
                // expanded is fixed at true because the enclosing check already decides whether
                // the menu is shown.
                DropdownMenu(
                    expanded = true,
                    onDismissRequest = dismiss,
                ) {
                    // GameMenuItems returns a callable that is applied to the dropdown's own scope
                    // (this) to emit the entries.
                    GameMenuItems(
                        onGameSettings = onGameSettings,
                        game = game,
                        disc = info,
                        hasStates = hasStates,
                        store = states,
                        context = context,
                        key = key,
                        onMods = onMods,
                        onConvert = onConvert,
                        menuFor = menuFor,
                        statesFor = statesFor,
                    )(this)
                }
            }
        }
    }
}
