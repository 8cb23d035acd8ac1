package com.renrivio.haku_x.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.renrivio.haku_x.R

/**
 * A focus requester that takes focus once its node is shown, so a D-pad user starts inside a
 * dialog or menu instead of behind it.
 */
@Composable
fun rememberFocusOnShow(): FocusRequester {
    val requester = remember { FocusRequester() }
    LaunchedEffect(requester) {
        // Dialogs, menus and lazy rows attach their nodes in the next frame, not in this
        // composition.
        withFrameNanos {}
        // Returns false rather than failing when nothing was attached (such as an empty list).
        requester.requestFocus(FocusDirection.Enter)
    }
    return requester
}

/**
 * One choice out of a list of value-label pairs; the current one is marked and focused. Picking
 * only reports the value: the caller closes the dialog.
 */
@Composable
fun <T> ChoiceDialog(
    title: String,
    choices: List<Pair<T, String>>,
    selected: T,
    onPick: (T) -> Unit,
    onClose: () -> Unit,
) {
    val focus = rememberFocusOnShow()
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                choices.forEach { (value, label) ->
                    val on = value == selected
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .then(if (on) Modifier.focusRequester(focus) else Modifier)
                            .selectable(selected = on, role = Role.RadioButton, onClick = { onPick(value) })
                            .padding(vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = on, onClick = null)
                        Spacer(Modifier.width(12.dp))
                        Text(label)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onClose) { Text(stringResource(R.string.common_cancel)) } },
    )
}

/** Asks before doing something; dismiss is the label of the button that backs out. */
@Composable
fun ConfirmDialog(
    title: String,
    text: String,
    confirm: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    dismiss: String = stringResource(R.string.common_cancel),
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismiss) } },
    )
}
