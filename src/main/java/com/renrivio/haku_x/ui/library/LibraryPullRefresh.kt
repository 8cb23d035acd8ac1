/*
 * Exposes the view model's refresh as a no-argument function value.
 */
package com.renrivio.haku_x.ui.library

internal class LibraryPullRefresh(private val receiver: LibraryViewModel) : () -> Unit {
    override fun invoke() = receiver.refresh()
}
