/*
 * A no-argument function object that calls the view model's useSystem each time it is invoked.
 */
package com.renrivio.haku_x.ui.driver

class UseSystemDriverClick(
    private val viewModel: GpuDriverViewModel
) : () -> Unit {
    override fun invoke() = viewModel.useSystem()
}
