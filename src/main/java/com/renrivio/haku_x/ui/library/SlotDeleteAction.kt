package com.renrivio.haku_x.ui.library

import androidx.compose.runtime.MutableState

// Marks the slot as the one awaiting delete confirmation
class SlotDeleteAction(
  private val slot: Int,
  private val deleting: MutableState<Int?>,
) : () -> Unit {
  /**
   * Overwrites any slot already awaiting confirmation, so only one is pending.
   */
  override fun invoke() {
    deleting.value = slot
  }
}
