/*
 * Gives every item the same null content type, whatever its value.
 */
package com.renrivio.haku_x.ui.library

object NullContentType : (Any?) -> Nothing? {
  override fun invoke(value: Any?) = null
}
