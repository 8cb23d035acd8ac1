package com.renrivio.haku_x.ui.library

internal class LibraryScreenLibraryScreenClosure2x1x2x1(private val receiver: LibraryViewModel) : () -> Unit {
    /**
     * Calls refresh on the view model, the same as the other refresh closure.
     */
    override fun invoke() = receiver.refresh()
}
