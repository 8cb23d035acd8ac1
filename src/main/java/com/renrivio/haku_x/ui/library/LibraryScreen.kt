/*
 * Draws the game library: it collects the view model's state and the update flow, then shows a top
 * row (search, optional update button, rescan, settings) above a pull-to-refresh area whose
 * content depends on loading, folder and game-count state. Dialogs are chosen after the Scaffold.
 * A pending conversion shows its phase dialog, otherwise loading shows a progress dialog, and a
 * local flag opens the update dialog. The search field keeps its own text state and reports each
 * edit back through a snapshot flow. It also maps D-pad keys to focus moves. GameList holds the
 * open-menu and open-load-dialog state and passes it into every grid item.
 */
package com.renrivio.haku_x.ui.library

import android.content.res.Configuration
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.common.ProgressBlock
import com.renrivio.haku_x.ui.common.fractionOf
import com.renrivio.haku_x.ui.common.thumbnailShape
import com.renrivio.haku_x.ui.update.UpdateDialog
import java.util.Locale

/**
 * Base style for title-id lines; GameList copies it with a theme colour and a monospace font.
 */
private val SMALL_PRINT = TextStyle(fontSize = 10.sp, letterSpacing = 0.2.sp, lineHeight = 12.sp)

/**
 * Applied only to the flag characters in IdLine, so flags draw at 14sp while the id around them
 * stays at the 10sp small print.
 */
private val FLAG_SPAN = SpanStyle(fontSize = 14.sp)

// Region bit, flag emoji and spoken label.
private val REGIONS = listOf(
    Region(1, "\uD83C\uDDFA\uD83C\uDDF8", "NTSC"),
    Region(2, "\uD83C\uDDEF\uD83C\uDDF5", "NTSC-J"),
    Region(4, "\uD83C\uDDEA\uD83C\uDDFA", "PAL")
)

/**
 * Stateless apart from the update-dialog flag; every other decision is read from the view model's
 * state on each recomposition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    onLaunch: (Game) -> Unit,
    onOpenSettings: () -> Unit,
    onGameSettings: (Game, DiscInfo?) -> Unit,
    onLoadState: (Game, SaveStateStore, Int) -> Unit,
    onMods: (Game, DiscInfo?) -> Unit,
    vm: LibraryViewModel = viewModel()
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen only follows state
    // changes while visible.
    val state by vm.state.collectAsStateWithLifecycle()
    // A non-null value both reveals the update button and supplies the data for UpdateDialog.
    val update by Updates.available.collectAsStateWithLifecycle()
    // Plain remember, so an open update dialog is closed again after a configuration change
    // recreates the screen.
    var updateDialog by remember { mutableStateOf(false) }

    // Notifies the view model on every resume.
    LifecycleResumeEffect(Unit) {
        // Runs on the first resume as well as every later one, so the view model hears about the
        // initial display too.
        vm.onResume()
        // The effect block must end with its pause-or-dispose result; the value built from this
        // scope is what runs when the screen pauses or leaves composition.
        NoPauseEffect(this)
    }

    Scaffold { padding ->
        Column(modifier = Modifier
            .padding(padding)
            .fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the search field all width left after the icon buttons, which
                // keeps their natural sizes.
                SearchField(state.query, LibraryQueryChange(vm), Modifier.weight(1f))
                // The update button exists only while Updates.available holds a value.
                if (update != null) {
                    IconButton(onClick = { updateDialog = true }, modifier = Modifier.padding(start = 4.dp)) {
                        Icon(painterResource(R.drawable.ic_update), stringResource(R.string.update_available))
                    }
                }
                IconButton(
                    onClick = LibraryRescanClick(vm),
                    modifier = Modifier.padding(start = 4.dp)
                ) {
                    Icon(Icons.Default.Refresh, stringResource(R.string.library_rescan))
                }
                IconButton(onClick = onOpenSettings) {
                    Icon(Icons.Default.Settings, stringResource(R.string.library_settings))
                }
            }

            // The pull indicator mirrors state.loading, so it keeps spinning for a rescan started
            // by any of the three triggers, not only by pulling.
            PullToRefreshBox(
                isRefreshing = state.loading,
                onRefresh = LibraryPullRefresh(vm),
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 12.dp)
            ) {
                // Read once so the empty check and the list below use the same list.
                val games = state.visibleGames
                // Branch order matters: loading hides all content, and the folder check comes
                // before the empty check so a missing folder shows the pick-folder action rather
                // than an empty-library message.
                when {
                    // While loading, progress is shown in the loading dialog instead.
                    state.loading -> Unit

                    !state.folderReady -> Message(stringResource(R.string.library_no_folder)) {
                        TextButton(onOpenSettings) { Text(stringResource(R.string.library_pick_folder)) }
                    }

                    games.isEmpty() -> Message(stringResource(R.string.library_empty_games))

                    else -> GameList(
                        games,
                        state.info,
                        state.icons,
                        onLaunch,
                        onGameSettings,
                        onLoadState,
                        onMods,
                        LibraryAskConvert(vm)
                    )
                }
            }
        }
    }

    // A conversion dialog takes precedence over the loading dialog.
    when {
        // state is a delegated property, so the null check cannot smart-cast the second read and
        // `!!` is needed.
        state.conversion != null -> ConversionDialog(state.conversion!!, vm)
        // Reached only when no conversion is pending, so the two dialogs never stack.
        state.loading -> LoadingDialog(state.read, state.toRead)
    }
    if (updateDialog) {
        // If the update disappears while the flag is set, nothing is drawn until an update is
        // available again.
        update?.let { UpdateDialog(it) { updateDialog = false } }
    }
}

/** Undismissable progress dialog shown while the library loads. */
@Composable
private fun LoadingDialog(read: Int, toRead: Int) {
    // Empty dismiss handling plus both dismiss flags off means the dialog goes away only when
    // state.loading turns false.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        ),
        title = { Text(stringResource(R.string.library_loading_title)) },
        text = {
            ProgressBlock(
                fractionOf(read, toRead),
                // The count is shown only once the total is known.
                if (toRead > 0) stringResource(R.string.library_loading_discs, read, toRead) else null
            )
        }
    )
}

/** Confirms, tracks and reports the conversion of a game's disc image. */
@Composable
private fun ConversionDialog(conversion: Conversion, vm: LibraryViewModel) {
    // Needed by Formatter to turn byte counts into localized short sizes.
    val context = LocalContext.current
    val title = conversion.game.title

    // Each of the four phases draws exactly one dialog; the view model moves the phase, and this
    // function only reads it.
    when (conversion.phase) {
        // Confirming hands control to startConversion, which is expected to move the phase on;
        // dismissing clears the conversion through dismissConversion.
        Conversion.Phase.CONFIRM -> ConfirmDialog(
            title = stringResource(R.string.library_convert_title),
            text = stringResource(R.string.library_convert_message, title, conversion.output, "Original ISOs"),
            confirm = stringResource(R.string.library_convert_action),
            onConfirm = vm::startConversion,
            onDismiss = vm::dismissConversion
        )

        Conversion.Phase.RUNNING -> {
            // Keeps the screen on while the conversion runs.
            val view = LocalView.current
            // Keyed on Unit, so it runs once when the RUNNING branch enters composition; when the
            // phase changes, the branch leaves composition and the disposal result from
            // ClearKeepScreenOn runs.
            DisposableEffect(Unit) {
                view.keepScreenOn = true
                ClearKeepScreenOn(view)
            }

            // Back and outside taps are ignored, so the Close button is the only way out while the
            // conversion runs.
            AlertDialog(
                onDismissRequest = {},
                properties = DialogProperties(
                    dismissOnBackPress = false,
                    dismissOnClickOutside = false
                ),
                title = { Text(stringResource(R.string.library_convert_title)) },
                text = {
                    Column {
                        Text(title, style = MaterialTheme.typography.bodyMedium)
                        Spacer(Modifier.height(12.dp))
                        // The fraction and the label both come from done and total; the size text
                        // appears only once total is positive, e.g. done 650 MB of total 1.3 GB
                        // shows both short sizes.
                        ProgressBlock(
                            fractionOf(conversion.done, conversion.total),
                            if (conversion.total > 0) stringResource(
                                R.string.library_convert_progress,
                                Formatter.formatShortFileSize(context, conversion.done),
                                Formatter.formatShortFileSize(context, conversion.total)
                            ) else null
                        )
                    }
                },
                confirmButton = {},
                dismissButton = {
                    TextButton(ConversionCancelClick(vm)) {
                        Text(stringResource(R.string.library_close))
                    }
                }
            )
        }

        // Unlike the running dialog, back or an outside tap dismisses it through
        // dismissConversion.
        Conversion.Phase.DONE -> AlertDialog(
            onDismissRequest = vm::dismissConversion,
            confirmButton = {
                TextButton(ConversionDoneClose(vm)) {
                    Text(stringResource(R.string.library_close))
                }
            },
            title = { Text(stringResource(R.string.library_convert_done_title)) },
            text = {
                Text(
                    if (conversion.originalMoved) stringResource(
                        R.string.library_convert_done,
                        conversion.output,
                        "Original ISOs"
                    )
                    else stringResource(R.string.library_convert_done_kept, conversion.output)
                )
            }
        )

        // A null error shows an empty body rather than failing.
        Conversion.Phase.FAILED -> AlertDialog(
            onDismissRequest = vm::dismissConversion,
            confirmButton = {
                TextButton(ConversionFailedClose(vm)) {
                    Text(stringResource(R.string.library_close))
                }
            },
            title = { Text(stringResource(R.string.library_convert_failed_title)) },
            text = { Text(conversion.error.orEmpty()) }
        )
    }
}

/**
 * Grid of games with per-game menus and a save-state load dialog; the state for both lives here
 * and is passed into each item.
 */
@Composable
private fun GameList(
    games: List<Game>,
    info: Map<Uri, DiscInfo>,
    icons: Map<Uri, ImageBitmap?>,
    onLaunch: (Game) -> Unit,
    onGameSettings: (Game, DiscInfo?) -> Unit,
    onLoadState: (Game, SaveStateStore, Int) -> Unit,
    onMods: (Game, DiscInfo?) -> Unit,
    onConvert: (Game) -> Unit
) {
    // Uri of the game whose menu is open.
    val menuFor = remember { mutableStateOf<Uri?>(null) }
    // Game and save-state store whose load dialog is open.
    val statesFor = remember { mutableStateOf<Pair<Game, SaveStateStore>?>(null) }
    // Context and haptics are read once here and handed to every item rather than looked up per
    // item.
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    // Landscape lays entries out in two columns.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    val colors = MaterialTheme.colorScheme
    // Remembered once instead of allocated per item.
    val cardShape = remember { RoundedCornerShape(12.dp) }
    // One shared shape instance for all thumbnails in the list.
    val iconShape = thumbnailShape
    // Both text styles are derived once per composition of the list and passed to each item.
    val titleStyle = MaterialTheme.typography.titleMedium.copy(color = colors.onSurface)
    val idStyle = SMALL_PRINT.copy(color = colors.onSurfaceVariant, fontFamily = FontFamily.Monospace)

    // Fixed columns: two in landscape, one in portrait. Each item is keyed by its uri string, so
    // scroll position and item state follow a game when the list is filtered or reordered.
    LazyVerticalGrid(
        columns = GridCells.Fixed(if (landscape) 2 else 1),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // One item per game, keyed by its uri.
        items(
            count = games.size,
            key = GameItemKey({ game: Game -> game.uri.toString() }, games),
            span = null,
            contentType = GameItemContentType(
                NullGameContentType,
                games
            ),
            itemContent = { idx -> GameListItem(
                games, info, cardShape, colors, haptics, onLaunch, menuFor, icons, iconShape,
                landscape, titleStyle, idStyle, context, onGameSettings, onMods, onConvert,
                statesFor
            )(this, idx) }
        )
    }

    // A non-null pair opens the dialog. Loading clears the pair before calling onLoadState, so the
    // dialog is closed before the caller acts on the chosen slot.
    statesFor.value?.let { (game, store) ->
        LoadStatesDialog(
            game.title, store,
            onLoad = { slot -> statesFor.value = null; onLoadState(game, store, slot) },
            onDismiss = { statesFor.value = null }
        )
    }
}

/** 48dp thumbnail: the game's icon, or the first letter or digit of its title when it has none. */
@Composable
internal fun TitleIcon(game: Game, icon: ImageBitmap?, shape: Shape, containerColor: Color, letterColor: Color) {
    // Fixed 48dp box clipped to the given shape, so the icon and the letter fallback take the same
    // space.
    Box(
        Modifier
            .size(48.dp)
            .clip(shape)
            .background(containerColor),
        contentAlignment = Alignment.Center
    ) {
        // No content description; the thumbnail is decorative next to the title text.
        if (icon != null) {
            Image(icon, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
        } else {
            // Takes the first letter or digit and uppercases it with Locale.ROOT so the result
            // does not depend on the device language. For example, "007 racing" gives "0", "
            // tekken" gives "T", and a title with neither gives "?".
            Text(
                game.title.firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase(Locale.ROOT) ?: "?",
                color = letterColor,
                style = MaterialTheme.typography.titleMedium
            )
        }
    }
}

/**
 * The search box. D-pad up/down move focus away, and OK opens the keyboard.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun SearchField(query: String, onQueryChange: (String) -> Unit, modifier: Modifier = Modifier) {
    // Shared by the text field and its decoration, so the outline reacts to the field's focus and
    // press state.
    val interaction = remember { MutableInteractionSource() }
    val shape = RoundedCornerShape(22.dp)

    // The query is used only as the initial text; later changes to query do not reset the field,
    // which owns the text from then on.
    val state = rememberTextFieldState(query)

    // Reports every edit to the latest callback.
    val change = rememberUpdatedState(onQueryChange)
    // snapshotFlow emits the current text once at start and then each distinct change, so the
    // initial query is also reported back once.
    LaunchedEffect(state) {
        // The collector receives the State holder, not a captured lambda, so a new onQueryChange
        // takes effect without restarting the effect.
        snapshotFlow { state.text.toString() }.collect(QueryChangeCollector(change))
    }

    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Set only by the OK key and cleared when focus leaves; it decides whether gaining focus
    // should raise the keyboard.
    var typing by remember { mutableStateOf(false) }

    // Preview key events reach this handler before the text field, so keys consumed here never
    // move the cursor or edit text.
    val fieldModifier = modifier
        .height(44.dp)
        // Leaving the field stops typing mode.
        .onFocusChanged { if (!it.isFocused) typing = false }
        .onPreviewKeyEvent { event ->
            // Direction keys move focus on key down and are consumed on both key down and key up.
            val dir = when (event.key) {
                // Up and down always leave the field, because a single-line field has no vertical
                // cursor movement to give them to.
                Key.DirectionUp -> FocusDirection.Up
                Key.DirectionDown -> FocusDirection.Down
                // Left/right move focus only when the field is empty; otherwise the field gets them.
                Key.DirectionLeft -> if (state.text.isEmpty()) FocusDirection.Left else null
                Key.DirectionRight -> if (state.text.isEmpty()) FocusDirection.Right else null
                // OK opens the keyboard on key up.
                Key.DirectionCenter, Key.ButtonA -> {
                    // Consumed on both down and up but acted on only at key up, so the press
                    // cannot also reach the field as a key down.
                    if (event.type == KeyEventType.KeyUp) {
                        typing = true
                        keyboard?.show()
                    }
                    return@onPreviewKeyEvent true
                }
                else -> null
            } ?: return@onPreviewKeyEvent false
            // Keys with no direction were already passed on by the elvis return. Focus moves on
            // key down only, and the matching key up is still consumed, so one press moves focus
            // exactly once.
            if (event.type == KeyEventType.KeyDown) focus.moveFocus(dir)
            true
        }

    // showKeyboardOnFocus follows `typing`, so focus alone does not open the keyboard.
    BasicTextField(
        state = state,
        modifier = fieldModifier,
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
        keyboardOptions = KeyboardOptions(showKeyboardOnFocus = typing),
        lineLimits = TextFieldLineLimits.SingleLine,
        interactionSource = interaction,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorator = SearchFieldDecorator(state, interaction, shape)
    )
}

/**
 * Outlined decoration for the search box: leading search icon, localized placeholder and a
 * container whose outline follows the shared interaction source.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchDecoration(
    query: String,
    innerTextField: @Composable () -> Unit,
    interaction: MutableInteractionSource,
    shape: androidx.compose.ui.graphics.Shape
) {
    // The value only decides whether the placeholder is shown; enabled and error state are fixed,
    // so the outline never shows a disabled or error look.
    OutlinedTextFieldDefaults.DecorationBox(
        value = query,
        innerTextField = innerTextField,
        enabled = true,
        singleLine = true,
        visualTransformation = VisualTransformation.None,
        interactionSource = interaction,
        placeholder = {
            Text(
                stringResource(R.string.library_search),
                style = MaterialTheme.typography.bodyMedium
            )
        },
        leadingIcon = {
            Icon(
                Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        },
        contentPadding = PaddingValues(start = 4.dp, end = 16.dp),
        container = {
            OutlinedTextFieldDefaults.Container(
                enabled = true,
                isError = false,
                interactionSource = interaction,
                shape = shape
            )
        }
    )
}

/** One title-id line: the id, then a flag per region the disc belongs to. */
@Composable
fun IdLine(disc: DiscInfo, style: TextStyle) {
    // The visible text and the spoken description are built from the same region list.
    val payload = remember(disc.titleId, disc.regions) {
        // Builds the id followed by a space and a styled flag for each matching region, in REGIONS
        // order. For example, regions = 5 matches bits 1 and 4, so the first and third flags are
        // appended.
        buildAnnotatedString {
            append(disc.titleIdText)
            // Infix `and` binds tighter than `!=`, so this tests (regions and bit) != 0, meaning
            // that region's bit is set.
            for (r in REGIONS) if (disc.regions and r.bit != 0) {
                append(' ')
                withStyle(FLAG_SPAN) { append(r.flag) }
            }
        }
    }
    // Same filter as the payload, joined with commas; regions = 5 is spoken as "<id>, NTSC, PAL".
    val spoken = remember(disc.titleId, disc.regions) {
        listOf(disc.titleIdText)
            .plus(REGIONS.filter { disc.regions and it.bit != 0 }.map { it.label })
            .joinToString(", ")
    }
    // The content description replaces the drawn text for accessibility, so screen readers speak
    // region names instead of flag characters.
    Text(
        payload,
        modifier = Modifier.padding(top = 2.dp).semantics { contentDescription = spoken },
        style = style
    )
}

/** A centred message with an optional action below it. */
@Composable
private fun Message(text: String, action: @Composable () -> Unit = {}) {
    // A scrollable container lets the surrounding PullToRefreshBox receive the pull gesture even
    // when only a message is shown; the single item is centred in both directions.
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        item {
            // Width capped at 320dp so long messages wrap into a centred block instead of spanning
            // wide screens.
            Text(
                text, Modifier.width(320.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyLarge
            )
            // Drawn directly below the text; the default action draws nothing.
            action()
        }
    }
}
