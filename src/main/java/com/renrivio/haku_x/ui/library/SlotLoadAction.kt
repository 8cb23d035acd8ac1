/*
 * Holds one slot number and calls onLoad with it when invoked.
 */
package com.renrivio.haku_x.ui.library

class SlotLoadAction(
  private val onLoad: (Int) -> Unit,
  private val slot: Int,
) : () -> Unit {
  override fun invoke() = onLoad(slot)
}
