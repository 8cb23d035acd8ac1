/*
 * Invoked as a suspend function of a scope, it tells GpuDriverHelper to select the system driver.
 */
package com.renrivio.haku_x.ui.driver

import com.renrivio.haku_x.GpuDriverHelper
import kotlinx.coroutines.CoroutineScope

class SelectSystemDriver : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        GpuDriverHelper.selectSystemDriver()
    }
}
