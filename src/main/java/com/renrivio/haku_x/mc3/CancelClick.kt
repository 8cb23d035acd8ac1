/*
 * Callback object whose every invocation calls cancelSequence on the view model.
 */
package com.renrivio.haku_x.mc3

internal class CancelClick(private val vm: Mc3ViewModel) : () -> Unit {

    override fun invoke() {
        vm.cancelSequence()
    }
}
