package com.renrivio.haku_x.mc3

/**
 * Click handler forwarding the home screen's play action to the view model.
 */
internal class Mc3ScreensMc3HomeScreenClosure1x1x1x1x1x1(private val receiver: Mc3ViewModel) : () -> Unit {

    override fun invoke() {
        receiver.onPlayClicked()
    }
}
