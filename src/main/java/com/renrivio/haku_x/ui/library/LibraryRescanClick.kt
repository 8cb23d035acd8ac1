/*
 * Calls the same refresh as LibraryPullRefresh, so both start identical work.
 */
package com.renrivio.haku_x.ui.library

internal class LibraryRescanClick(private val receiver: LibraryViewModel) : () -> Unit {
    override fun invoke() = receiver.refresh()
}
