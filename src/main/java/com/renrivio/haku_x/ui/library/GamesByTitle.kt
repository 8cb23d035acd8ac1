/*
 * Orders games by their lowercased titles.
 */
package com.renrivio.haku_x.ui.library

import com.renrivio.haku_x.data.Game

/** Case-insensitive title order. */
class GamesByTitle : Comparator<Game> {
    /**
     * Titles differing only in case return 0, so they tie as equal.
     */
    override fun compare(
        a: Game,
        b: Game,
    ): Int = compareValues(a.title.lowercase(), b.title.lowercase())
}
