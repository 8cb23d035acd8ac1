package com.renrivio.haku_x.ui.driver

import com.renrivio.haku_x.GpuDriverHelper
import kotlinx.coroutines.CoroutineScope

/** Delete the driver file behind [d]; false when it has no path. */
class DeleteDriverFile(
    private val d: GpuDriverHelper.DriverMetadata,
) : suspend (CoroutineScope) -> Boolean {
    /**
     * A driver without a path yields false rather than throwing, so callers treat it as a failed
     * delete.
     */
    override suspend fun invoke(scope: CoroutineScope): Boolean =
        d.path?.let { GpuDriverHelper.deleteInstalledDriver(d) } ?: false
}
