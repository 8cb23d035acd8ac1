/*
 * Returns the content type of the list item at a given index.
 */
package com.renrivio.haku_x.ui.library

class ItemContentTypeFunction(
  private val contentType: (Any) -> Any?,
  private val items: List<Any>,
) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType(items[index])
}
