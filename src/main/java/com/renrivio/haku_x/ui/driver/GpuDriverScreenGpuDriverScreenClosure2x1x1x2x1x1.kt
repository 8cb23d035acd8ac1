package com.renrivio.haku_x.ui.driver

/**
 * Click callback that delegates to the view model's useSystem.
 */
class GpuDriverScreenGpuDriverScreenClosure2x1x1x2x1x1(
    private val viewModel: GpuDriverViewModel
) : () -> Unit {
    override fun invoke() = viewModel.useSystem()
}
