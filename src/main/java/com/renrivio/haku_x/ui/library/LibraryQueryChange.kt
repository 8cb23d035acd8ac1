/*
 * Forwards each new query string to the view model's setQuery.
 */
package com.renrivio.haku_x.ui.library

internal class LibraryQueryChange(private val receiver: LibraryViewModel) : (String) -> Unit {
    override fun invoke(query: String) = receiver.setQuery(query)
}
