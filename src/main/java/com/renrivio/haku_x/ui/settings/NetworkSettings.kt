/*
 * Renders the network part of settings: a mode row that opens a choice dialog, plus a peers row or
 * an engine row that is shown only for the matching mode. The peers and engine rows each edit a
 * string through a text dialog. Local state copies the prefs values once, on first composition,
 * and every confirmed edit updates that state and writes the same value back to prefs. Three
 * boolean flags control the dialogs: each dialog shows only while its flag is true and closes when
 * the flag is cleared.
 */
package com.renrivio.haku_x.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType

import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.ui.common.ChoiceDialog
import com.renrivio.haku_x.ui.common.Hint
import com.renrivio.haku_x.ui.common.Section

// --- Network ---------------------------------------------------------------

val MODES = listOf("off", "lan", "kai")

/**
 * Any value other than "lan" or "kai", including an unknown or empty string, falls back to the off
 * label, so the mode row always has text.
 */
fun modeLabel(value: String): Int = when (value) {
    "lan" -> R.string.settings_network_lan
    "kai" -> R.string.settings_network_kai_mode
    else -> R.string.settings_network_off
}

@Composable
fun NetworkSettings(prefs: AppPrefs) {
    // remember reads prefs only on first composition, so a change made to prefs elsewhere is not
    // seen until this composable leaves and re-enters composition.
    var mode by remember { mutableStateOf(prefs.networkMode) }
    var peers by remember { mutableStateOf(prefs.lanPeers) }
    var kai by remember { mutableStateOf(prefs.kaiEngine) }
    var modeDialog by remember { mutableStateOf(false) }
    var peersDialog by remember { mutableStateOf(false) }
    var kaiDialog by remember { mutableStateOf(false) }

    Section(stringResource(R.string.settings_section_network))
    Hint(stringResource(R.string.settings_network_desc))
    ListItem(
        headlineContent = { Text(stringResource(R.string.settings_network_mode)) },
        supportingContent = {
            Text("${stringResource(modeLabel(mode))}. ${stringResource(R.string.settings_applies_next_start)}")
        },
        modifier = Modifier.clickable { modeDialog = true },
    )
    // These rows depend on the local mode state, so picking a mode swaps the extra row at once,
    // even though the mode row says the setting applies at next start.
    if (mode == "lan") {
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_network_peers)) },
            supportingContent = {
                Text("${peers.ifBlank { stringResource(R.string.settings_network_peers_none) }}. " +
                    stringResource(R.string.settings_network_peers_desc))
            },
            modifier = Modifier.clickable { peersDialog = true },
        )
    }
    if (mode == "kai") {
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_network_kai)) },
            supportingContent = {
                Text("${kai.ifBlank { stringResource(R.string.settings_network_kai_none) }}. " +
                    stringResource(R.string.settings_network_kai_desc))
            },
            modifier = Modifier.clickable { kaiDialog = true },
        )
    }

    if (modeDialog) {
        ChoiceDialog(
            title = stringResource(R.string.settings_network_mode),
            choices = MODES.map { it to stringResource(modeLabel(it)) },
            selected = mode,
            onPick = { mode = it; prefs.networkMode = it; modeDialog = false },
            onClose = { modeDialog = false },
        )
    }
    if (peersDialog) {
        TextDialog(
            title = stringResource(R.string.settings_network_peers),
            hint = stringResource(R.string.settings_network_peers_hint),
            value = peers,
            onDone = { peers = it.trim(); prefs.lanPeers = peers; peersDialog = false },
            onDismiss = { peersDialog = false },
        )
    }
    if (kaiDialog) {
        TextDialog(
            title = stringResource(R.string.settings_network_kai),
            hint = stringResource(R.string.settings_network_kai_hint),
            value = kai,
            onDone = { kai = it.trim(); prefs.kaiEngine = kai; kaiDialog = false },
            onDismiss = { kaiDialog = false },
        )
    }
}

/**
 * Copies value into its own state once, so typing does not change the caller's state until OK
 * passes the text to onDone. Cancel or dismissal drops the edits, and because the caller removes
 * the dialog on close, reopening it starts from the saved value.
 */
@Composable
fun TextDialog(title: String, hint: String, value: String, onDone: (String) -> Unit, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf(value) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onDone(text) }) { Text(stringResource(R.string.dialog_ok)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.dialog_cancel)) } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                placeholder = { Text(hint) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
        },
    )
}
