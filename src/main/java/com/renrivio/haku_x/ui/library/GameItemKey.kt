/*
 * Maps an index to key(items[index]), so an out-of-range index throws.
 */
package com.renrivio.haku_x.ui.library

import com.renrivio.haku_x.data.Game

class GameItemKey(
    private val key: (Game) -> Any,
    private val items: List<Game>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
