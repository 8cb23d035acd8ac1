/*
 * Click callback that launches its stored game through onLaunch.
 */
package com.renrivio.haku_x.ui.library

import com.renrivio.haku_x.data.Game

class GameRowLaunch(
    private val onLaunch: (Game) -> Unit,
    private val game: Game,
) : Function0<Unit> {
    override fun invoke() {
        onLaunch(game)
    }
}
