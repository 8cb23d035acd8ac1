/*
 * Orders ApplicationExitInfo records by their timestamp, so earlier exits sort first.
 */
package com.renrivio.haku_x.data

import android.app.ApplicationExitInfo

class ExitsByTime : Comparator<ApplicationExitInfo> {
    override fun compare(a: ApplicationExitInfo, b: ApplicationExitInfo): Int =
        compareValues(a.timestamp, b.timestamp)
}
