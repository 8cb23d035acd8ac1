package com.renrivio.haku_x.ui.library

import kotlin.Unit

/**
 * Cancels the running conversion through the view model rather than only closing the dialog.
 */
class LibraryScreenConversionDialogClosure5x1x1(
    private val receiver: LibraryViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.cancelConversion()
    }
}
