/*
 * Returns the key of the list item at a given index.
 */
package com.renrivio.haku_x.ui.library

class ItemKeyFunction(
  private val key: (Any) -> Any,
  private val items: List<Any>,
) : (Int) -> Any {
  override fun invoke(index: Int) = key(items[index])
}
