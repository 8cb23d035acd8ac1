/*
 * Draws one lazy-list row for a save-state slot, with its thumbnail, its slot title, when it was
 * last modified and a delete button. Tapping the row passes the slot number to onLoad. The delete
 * button only records the slot in deleting, so confirmation is left to whatever reads that state.
 * Initial focus goes to the row that matches the first entry of slots.
 */
package com.renrivio.haku_x.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.SaveStateStore
import com.renrivio.haku_x.ui.common.DeleteButton

import java.text.DateFormat
import java.util.Date

class LoadStatesItem(
  private val items: List<Int>,
  private val initialFocus: FocusRequester,
  private val onLoad: (Int) -> Unit,
  private val slots: MutableState<List<Int>>,
  private val store: SaveStateStore,
  private val format: DateFormat,
  private val deleting: MutableState<Int?>,
) {
  @Composable
  operator fun LazyItemScope.invoke(index: Int) {
    val key = items[index]
    // first() throws if slots is empty, so slots must hold at least one entry while any row is
    // drawn.
    val first = slots.value.first()
    val isFirst = key == first
    val clip = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
    // The first slot in the list receives the initial focus
    val source = if (isFirst) clip.focusRequester(initialFocus) else clip
    // Clipping comes before clickable, so the press indication stays inside the rounded corners.
    val modifier = source.clickable { onLoad(key) }
    Row(
      modifier = modifier.padding(vertical = 6.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Thumbnail(store, key)
      Column(
        modifier = Modifier.weight(1f).padding(start = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // The slot number fills the format argument of state_slot.
        val title = stringResource(R.string.state_slot, key)
        Text(title, style = MaterialTheme.typography.titleSmall)
        // The time is read from the store again on each recomposition and shown through the given
        // DateFormat.
        val date = Date(store.state(key).lastModified())
        val formatted = format.format(date)
        Text(formatted, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
      }
      // Pressing delete only sets deleting to this slot and removes nothing.
      val action = SlotDeleteAction(key, deleting)
      DeleteButton(action)
    }
  }
}
