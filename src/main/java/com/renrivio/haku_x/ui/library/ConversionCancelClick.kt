/*
 * Click callback that asks the LibraryViewModel to cancel the running conversion.
 */
package com.renrivio.haku_x.ui.library

class ConversionCancelClick(
    private val receiver: LibraryViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.cancelConversion()
    }
}
