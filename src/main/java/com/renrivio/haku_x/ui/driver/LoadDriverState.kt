package com.renrivio.haku_x.ui.driver

import com.renrivio.haku_x.GpuDriverHelper
import kotlinx.coroutines.CoroutineScope

/**
 * Build a fresh state from `GpuDriverHelper`: the available drivers, the path of the one in use,
 * and the active driver only when none of the listed drivers is in use.
 */
class LoadDriverState : suspend (CoroutineScope) -> GpuDriverViewModel.State {
    override suspend fun invoke(scope: CoroutineScope): GpuDriverViewModel.State {
        val drivers = GpuDriverHelper.getDrivers()
        // Only drivers with a path can be checked; the first listed driver reported in use wins,
        // later matches are ignored.
        val inUse = drivers.firstOrNull {
            val path = it.path
            path != null && path == GpuDriverHelper.getCurrentDriver()
        }?.path
        val active = GpuDriverHelper.getActiveDriver()
        // Active driver is kept only when no listed driver is in use, so a listed driver and an
        // orphan never show together.
        return GpuDriverViewModel.State(drivers, inUse, if (inUse == null) active else null, false)
    }
}
