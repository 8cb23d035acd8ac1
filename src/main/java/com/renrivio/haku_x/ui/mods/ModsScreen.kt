/*
 * Shows a scrollable screen of on/off switches for one game's mods and cheats. ModCatalog supplies
 * the lists and ModChoices supplies and stores each saved choice. Two state maps mirror those
 * choices so that the switches redraw when they are toggled.
 */
package com.renrivio.haku_x.ui.mods

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.ModCatalog
import com.renrivio.haku_x.data.ModChoices
import com.renrivio.haku_x.ui.common.EmptyText
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section
import com.renrivio.haku_x.ui.common.SubScreen
import com.renrivio.haku_x.ui.common.SwitchItem

@Composable
fun ModsScreen(gameKey: String, title: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Keying remember on gameKey rebuilds the catalog, the choices and both maps only when the
    // game changes, not on every recomposition.
    val game = remember(gameKey) { ModCatalog.load(ctx, gameKey) }
    val choices = remember(gameKey) { ModChoices(ctx, gameKey) }
    // The map is seeded once from the stored choices, and afterwards only the toggle lambdas
    // change it. Mods are keyed by id but cheats by name, so two cheats with the same name share
    // one entry.
    val mods = remember(gameKey) { mutableStateMapOf<String, Boolean>().apply { game.mods.forEach { put(it.id, choices.mod(it.id)) } } }
    val cheats = remember(gameKey) { mutableStateMapOf<String, Boolean>().apply { game.cheats.forEach { put(it.name, choices.cheat(it.name)) } } }

    SubScreen(stringResource(R.string.mods_title), onBack, title) { pad ->
        Column(
            modifier = Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
        ) {
            // The empty message depends only on game.isEmpty, while each section below is skipped
            // on its own when its list is empty.
            if (game.isEmpty) EmptyText(stringResource(R.string.mods_none))
            if (game.mods.isNotEmpty()) {
                Section(stringResource(R.string.mods_section_mods))
                Hint(stringResource(R.string.mods_mods_desc))
                game.mods.forEach { m ->
                    val by = if (m.author.isNotEmpty()) stringResource(R.string.mods_by, m.author) else ""
                    // The comparison with true shows an id missing from the map as off. A toggle
                    // writes to ModChoices first, then to the map that drives the redraw.
                    SwitchItem(
                        m.name,
                        listOf(m.description, by).filter { it.isNotEmpty() }.joinToString("\n").ifEmpty { null },
                        mods[m.id] == true,
                    ) { on -> choices.setMod(m.id, on); mods[m.id] = on }
                }
            }
            if (game.cheats.isNotEmpty()) {
                Section(stringResource(R.string.mods_section_cheats))
                Hint(stringResource(R.string.mods_cheats_desc))
                game.cheats.forEach { c ->
                    SwitchItem(c.name, c.note.ifEmpty { null }, cheats[c.name] == true) { on ->
                        choices.setCheat(c.name, on); cheats[c.name] = on
                    }
                }
            }
        }
    }
}
