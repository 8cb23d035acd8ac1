/*
 * Shows a dialog that lists a game's saved-state slots from a SaveStateStore. Each row shows the
 * slot's thumbnail and its file's modification time. LoadStatesDialog reads the slot list into
 * state and builds one DialogListButton per slot, with a Thumbnail as its leading content. A tap
 * passes the slot to onLoad. A long press stores the slot in deleting, which opens a
 * ConfirmDialog; confirming deletes the slot through the store and re-reads the list so the rows
 * redraw.
 */
package com.renrivio.haku_x.ui.library

import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.ui.common.ConfirmDialog
import com.renrivio.haku_x.ui.common.rememberFocusOnShow
import com.renrivio.haku_x.ui.common.thumbnailShape

import java.text.DateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Lists the saved state slots of a game; picking one calls [onLoad] with its slot number,
 * and a slot can be deleted after confirmation.
 */
@Composable
fun LoadStatesDialog(
    title: String,
    store: SaveStateStore,
    onLoad: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once and remembered; it is re-read from the store only after a delete.
    var slots by remember { mutableStateOf(store.saved()) }
    // Null means no confirmation is open; a slot number opens the ConfirmDialog below.
    var deleting: Int? by remember { mutableStateOf(null) }
    // Remembered so the formatter is not rebuilt on each recomposition; it formats a medium date
    // with a short time.
    val dateFormat =
        remember { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT) }
    // Attached only to the first row below, so an empty list gets no requester.
    val buttonFocus = rememberFocusOnShow()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Unit },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.common_cancel))
            }
        },
        title = { Text(stringResource(R.string.library_load_state_title, title)) },
        text = {
            if (slots.isEmpty()) {
                // With no slots, a message replaces the list.
                Text(stringResource(R.string.state_none))
            } else {
                LazyColumn {
                    // Keyed by slot number, so the remaining rows keep their identity when a
                    // deleted slot drops out.
                    items(slots, key = { it }) { slot ->
                        val formattedDate = dateFormat.format(Date(store.thumb(slot).lastModified()))
                        // The date is the thumbnail file's lastModified; File.lastModified returns
                        // 0 for a missing file, which formats as the epoch.
                        DialogListButton(
                            text = formattedDate,
                            leadingContent = { Thumbnail(store, slot) },
                            modifier = if (slot == slots.first()) Modifier.focusRequester(buttonFocus) else Modifier,
                            onClick = { onLoad(slot) },
                            onLongClick = { deleting = slot },
                        )
                    }
                }
            }
        },
    )

    // Composed after the AlertDialog, so it shows on top. Confirming deletes the slot, refreshes
    // slots, then clears deleting; dismissing only clears it.
    deleting?.let { slot ->
        ConfirmDialog(
            title = stringResource(R.string.state_delete_title),
            text = stringResource(R.string.state_delete_message, slot),
            confirm = stringResource(R.string.common_delete),
            onConfirm = {
                store.delete(slot)
                slots = store.saved()
                deleting = null
            },
            onDismiss = { deleting = null },
        )
    }
}

/**
 * Decodes the slot's thumbnail file off the main thread and shows a placeholder box until the
 * bitmap exists.
 */
@Composable
fun Thumbnail(store: SaveStateStore, slot: Int) {
    val file = store.thumb(slot)
    // Reloaded whenever the thumbnail file is rewritten.
    val bitmap by produceState<ImageBitmap?>(null, slot, file.lastModified()) {
        // The producer restarts when slot or the file's timestamp changes. decodeFile yields null
        // for a missing or undecodable file, which leaves the placeholder in place.
        value = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(file.absolutePath)?.asImageBitmap() }
    }
    // Copied to a local val so the null check can smart-cast the delegated property.
    val image = bitmap
    if (image != null) {
        Image(
            bitmap = image,
            contentDescription = null,
            modifier = Modifier.size(96.dp, 72.dp).clip(thumbnailShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // Same 96×72 size as the image, so the row does not change height once the bitmap loads.
        Box(Modifier.size(96.dp, 72.dp).clip(thumbnailShape).background(MaterialTheme.colorScheme.surfaceVariant))
    }
}

/** One row of a dialog's list: a tap does [onClick], a long press [onLongClick]. */
@Composable
private fun DialogListButton(
    text: String,
    leadingContent: @Composable () -> Unit,
    modifier: Modifier,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Clickable after the caller's modifier, so a focus requester there lands on the clickable node.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(thumbnailShape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leadingContent()
        // The start padding separates the text from the leading thumbnail.
        Text(text, Modifier.padding(start = 12.dp), style = MaterialTheme.typography.bodyMedium)
    }
}
