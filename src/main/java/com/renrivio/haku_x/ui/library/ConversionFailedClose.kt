/*
 * Closing a failed conversion also calls dismissConversion on the LibraryViewModel.
 */
package com.renrivio.haku_x.ui.library

class ConversionFailedClose(
    private val receiver: LibraryViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.dismissConversion()
    }
}
