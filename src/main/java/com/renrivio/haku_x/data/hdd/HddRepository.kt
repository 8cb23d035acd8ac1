package com.renrivio.haku_x.data.hdd

import android.content.Context
import com.renrivio.haku_x.data.DiscInfoCache

/** Lookups the hard disk screen makes once while it is shown. */
object HddRepository {

    /**
     * Title names by save folder name (the title id as eight upper-case hex digits), from the disc
     * info the library keeps.
     */
    fun loadKnownNames(context: Context): Map<String, String> =
        DiscInfoCache(context).all().mapNotNull { info -> info.title?.let { info.titleIdText to it } }.toMap()

    /**
     * Occasion codes: nothing in the app or its data defines any, and the screen only keeps what
     * this returns, so the list is empty.
     */
    fun loadOccasionCodes(context: Context): List<String> = emptyList()
}
