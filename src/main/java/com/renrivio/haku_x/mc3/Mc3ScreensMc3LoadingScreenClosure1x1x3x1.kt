package com.renrivio.haku_x.mc3

/**
 * Forwards the loading screen's cancel action to the view model.
 */
internal class Mc3ScreensMc3LoadingScreenClosure1x1x3x1(private val receiver: Mc3ViewModel) : () -> Unit {

    override fun invoke() {
        receiver.cancelSequence()
    }
}
