/*
 * Sorts driver metadata by name without regard to case; a null name sorts before any other, and a
 * non-metadata argument throws a cast exception.
 */
package com.renrivio.haku_x

import java.util.Comparator
import java.util.Locale

class DriversByName : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val driverMeta0: GpuDriverHelper.DriverMetadata = a as GpuDriverHelper.DriverMetadata
        val driverMeta1: GpuDriverHelper.DriverMetadata = b as GpuDriverHelper.DriverMetadata
        return compareValues(driverMeta0.name?.lowercase(Locale.ROOT),
            driverMeta1.name?.lowercase(Locale.ROOT)
        )
    }
}
