package com.renrivio.haku_x.ui.driver

import com.renrivio.haku_x.GpuDriverHelper
import kotlinx.coroutines.CoroutineScope

/** Switch back to the system driver after an orphaned driver is removed. */
class SystemDriverAfterOrphan : suspend (CoroutineScope) -> Unit {
    /**
     * Called after an orphan is removed, so the active driver never points at a deleted file.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        GpuDriverHelper.selectSystemDriver()
    }
}
