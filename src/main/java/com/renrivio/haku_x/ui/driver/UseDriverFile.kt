package com.renrivio.haku_x.ui.driver

import com.renrivio.haku_x.GpuDriverHelper
import kotlinx.coroutines.CoroutineScope

/** Make the driver file behind [d] the active one; false when it has no path. */
class UseDriverFile(
    private val d: GpuDriverHelper.DriverMetadata,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * A driver without a path yields false rather than throwing, so callers treat it as a failed
     * switch.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        d.path?.let { GpuDriverHelper.unpackDriver(d) } ?: false
}
