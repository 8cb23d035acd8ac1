/*
 * Adapts a per-game content-type function into one keyed by list index.
 */
package com.renrivio.haku_x.ui.library

import com.renrivio.haku_x.data.Game

internal class GameItemContentType(
    private val contentType: (Game) -> Any?,
    private val items: List<Game>,
) : (Int) -> Any? {
    /**
     * An index outside items throws instead of returning null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
