/*
 * Exposes the view model's askConvert as a function value that takes the game to convert.
 */
package com.renrivio.haku_x.ui.library

import com.renrivio.haku_x.data.Game

internal class LibraryAskConvert(private val receiver: LibraryViewModel) : (Game) -> Unit {
    override fun invoke(game: Game) = receiver.askConvert(game)
}
