/*
 * Ignores its argument and always returns null for any item.
 */
package com.renrivio.haku_x.ui.library

object NullGameContentType : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
