/*
 * Closing a finished conversion calls dismissConversion on the LibraryViewModel.
 */
package com.renrivio.haku_x.ui.library

class ConversionDoneClose(
    private val receiver: LibraryViewModel,
) : Function0<Unit> {
    override fun invoke() {
        receiver.dismissConversion()
    }
}
