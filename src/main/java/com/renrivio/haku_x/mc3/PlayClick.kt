/*
 * Callback object whose every invocation calls onPlayClicked on the view model.
 */
package com.renrivio.haku_x.mc3

internal class PlayClick(private val vm: Mc3ViewModel) : () -> Unit {

    override fun invoke() {
        vm.onPlayClicked()
    }
}
