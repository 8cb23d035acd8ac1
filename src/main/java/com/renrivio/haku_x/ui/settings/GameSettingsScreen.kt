/*
 * Renders a per-game settings screen where each option either follows the app-wide value or holds
 * a value stored for this one game. A fixed table of sections pairs each setting with its allowed
 * values, a reader for the global value from AppPrefs, and a composable labeler, and the screen
 * walks that table to draw one list row per setting. State lives in a snapshot map loaded once per
 * gameKey from GameOverrides. Every change is written to GameOverrides first and then mirrored
 * into the map so the rows recompose. Tapping a row stores it in editing, which opens a choice
 * dialog whose first entry, keyed null, returns the setting to the global value.
 */
package com.renrivio.haku_x.ui.settings

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.GameOverrides
import com.renrivio.haku_x.data.GameSetting
import com.renrivio.haku_x.ui.common.ChoiceDialog
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen

/**
 * Pick-one list field for a per-game override. [values] excludes the
 * "use global" entry — the screen adds a default (null) row.
 */
private class Overridable(
    val setting: GameSetting,
    @param:StringRes val title: Int,
    val values: List<String>,
    val global: (AppPrefs) -> String,
    val label: @Composable (String) -> String,
)

/**
 * Boolean settings travel as the strings "true" and "false", which is why the global readers below
 * call toString() on Boolean prefs and why onOff compares against "true"; this order also puts
 * "true" first in the dialog.
 */
private val ON_OFF = listOf("true", "false")

/**
 * Each pair is a section header string resource and its rows, and list order here is the on-screen
 * order of both sections and rows. The RENDER_SCALE labeler parses the stored string with toInt(),
 * so any value that reaches it must be a whole-number string or toInt() throws
 * NumberFormatException.
 */
private val SECTIONS: List<Pair<Int, List<Overridable>>> =
    listOf(
        R.string.settings_section_display to
            listOf(
                Overridable(
                    GameSetting.UNCAPPED,
                    R.string.settings_uncap,
                    ON_OFF,
                    { it.uncapped.toString() },
                    { onOff(it) },
                ),
                Overridable(
                    GameSetting.ASPECT,
                    R.string.settings_aspect,
                    ASPECTS,
                    { it.aspectRatio },
                    { stringResource(aspectLabel(it)) },
                ),
            ),
        R.string.settings_section_graphics to
            listOf(
                Overridable(
                    GameSetting.RENDER_SCALE,
                    R.string.settings_scale,
                    SCALES.map(Int::toString),
                    { it.renderScale.toString() },
                    { scaleLabel(it.toInt()) },
                ),
                Overridable(
                    GameSetting.FXAA,
                    R.string.settings_fxaa,
                    ON_OFF,
                    { it.fxaa.toString() },
                    { onOff(it) },
                ),
                Overridable(
                    GameSetting.UPSCALE,
                    R.string.settings_upscale,
                    UPSCALERS,
                    { it.upscaleFilter },
                    { stringResource(upscaleLabel(it)) },
                ),
                Overridable(
                    GameSetting.ASYNC_SHADERS,
                    R.string.settings_async_shaders,
                    ON_OFF,
                    { it.asyncShaders.toString() },
                    { onOff(it) },
                ),
                Overridable(
                    GameSetting.PREBUILD_SHADERS,
                    R.string.settings_prebuild_shaders,
                    ON_OFF,
                    { it.prebuildShaders.toString() },
                    { onOff(it) },
                ),
            ),
        R.string.settings_section_console to
            listOf(
                Overridable(
                    GameSetting.LANGUAGE,
                    R.string.settings_language,
                    LANGUAGES,
                    { it.language },
                    { languageLabel(it) },
                ),
            ),
        R.string.settings_section_console_video to
            listOf(
                Overridable(
                    GameSetting.SCREEN_FORMAT,
                    R.string.settings_screen_format,
                    FORMATS,
                    { it.screenFormat },
                    { stringResource(formatLabel(it)) },
                ),
                Overridable(
                    GameSetting.VIDEO_480P,
                    R.string.settings_480p,
                    ON_OFF,
                    { it.video480p.toString() },
                    { onOff(it) },
                ),
                Overridable(
                    GameSetting.VIDEO_720P,
                    R.string.settings_720p,
                    ON_OFF,
                    { it.video720p.toString() },
                    { onOff(it) },
                ),
                Overridable(
                    GameSetting.VIDEO_1080I,
                    R.string.settings_1080i,
                    ON_OFF,
                    { it.video1080i.toString() },
                    { onOff(it) },
                ),
                Overridable(
                    GameSetting.PAL60,
                    R.string.settings_pal60,
                    ON_OFF,
                    { it.pal60.toString() },
                    { onOff(it) },
                ),
                Overridable(
                    GameSetting.AV_PACK,
                    R.string.settings_av_cable,
                    CABLES,
                    { it.avPack },
                    { stringResource(cableLabel(it)) },
                ),
            ),
    )

/**
 * Only the exact string "true" shows as on; any other string, including an unexpected one, shows
 * as off.
 */
@Composable
private fun onOff(value: String) =
    stringResource(if (value == "true") R.string.game_settings_on else R.string.game_settings_off)

/**
 * Per-game overrides: same knobs as Settings, but each can instead be
 * left to follow the global value.
 */
@Composable
fun GameSettingsScreen(
    gameKey: String,
    title: String,
    onBack: () -> Unit,
) {
    // Both stores below are built from this context, so they must be created inside composition
    // where LocalContext is available.
    val context = LocalContext.current
    // Remembered with no key, so one AppPrefs instance serves the screen for as long as it stays
    // composed.
    val prefs = remember { AppPrefs(context) }
    // Keyed on gameKey so that showing another game builds a store for that game instead of
    // reusing the previous one.
    val overrides = remember(gameKey) { GameOverrides(context, gameKey) }
    // A snapshot-state map, so writes from reset or from the dialog recompose the affected rows
    // and the reset button's enabled state; keyed on gameKey so it reloads when the game changes.
    val values =
        remember(gameKey) {
            mutableStateMapOf<GameSetting, String?>().apply {
                // Every GameSetting entry gets a key, with null meaning no override, including
                // settings not listed in SECTIONS, so reset's enabled check sees stored values for
                // those too.
                GameSetting.entries.forEach { put(it, overrides.get(it)) }
            }
        }
    // Null means no dialog is open; holding a row here is what triggers the ChoiceDialog below.
    var editing by remember { mutableStateOf<Overridable?>(null) }

    // Reset clears the whole store, then nulls every key in the map so the screen matches without
    // reloading; the button stays disabled while no key holds a value.
    SubScreen(
        title = stringResource(R.string.game_settings_title),
        onBack = onBack,
        subtitle = title,
        action = {
            TextButton(
                onClick = {
                    overrides.clear()
                    GameSetting.entries.forEach { values[it] = null }
                },
                enabled = values.values.any { it != null },
            ) { Text(stringResource(R.string.game_settings_reset)) }
        },
    ) { padding ->
        Column(
            modifier =
                Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Hint(stringResource(R.string.game_settings_desc))

            // On a light-mode Mali these settings are not offered as
            // per-game overrides.
            val pinnedByDriver =
                setOf(GameSetting.UNCAPPED, GameSetting.FXAA, GameSetting.UPSCALE)
            // Read on each recomposition. Rows hidden by this check keep any stored override in
            // the map, so such a value still enables the reset button.
            val maliLightMode = GpuDriverHelper.maliLightMode()
            // The header and rows are destructured from each pair, in table order.
            SECTIONS.forEach { (header, rows) ->
                val visible =
                    if (maliLightMode) rows.filterNot { it.setting in pinnedByDriver } else rows
                // A section whose rows are all hidden is skipped along with its header, so no
                // empty heading is drawn.
                if (visible.isEmpty()) return@forEach
                Section(stringResource(header))
                visible.forEach { row ->
                    val own = values[row.setting]
                    // With an override the row shows the game's value in the primary colour;
                    // otherwise it shows the current global value through the same labeler, so a
                    // global uncapped of true reads through onOff as the on string.
                    ListItem(
                        headlineContent = { Text(stringResource(row.title)) },
                        supportingContent = {
                            if (own != null) {
                                Text(
                                    stringResource(R.string.game_settings_this_game, row.label(own)),
                                    color = MaterialTheme.colorScheme.primary,
                                )
                            } else {
                                Text(stringResource(R.string.game_settings_global, row.label(row.global(prefs))))
                            }
                        },
                        modifier = Modifier.clickable { editing = row },
                    )
                }
            }
        }
    }

    // The dialog sits outside SubScreen and appears whenever editing is non-null; both onClose and
    // onPick set editing back to null to dismiss it.
    editing?.let { row ->
        val useGlobal =
            stringResource(R.string.game_settings_use_global, row.label(row.global(prefs)))
        // selected is null when the game follows global, which selects the "use global" row.
        ChoiceDialog(
            title = stringResource(row.title),
            choices =
                buildList {
                    // The null entry comes first. Picking it passes null to overrides.set and
                    // nulls the map entry, so the row falls back to showing the global value.
                    add(null to useGlobal)
                    // row.values holds no null, so the first entry is the only choice that clears
                    // an override; every other pick stores that string for this game.
                    row.values.forEach { add(it to row.label(it)) }
                },
            selected = values[row.setting],
            onClose = { editing = null },
            onPick = { picked ->
                overrides.set(row.setting, picked)
                values[row.setting] = picked
                editing = null
            },
        )
    }
}
