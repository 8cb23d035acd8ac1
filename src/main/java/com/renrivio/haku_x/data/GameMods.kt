package com.renrivio.haku_x.data

/** What ships with a game: mods and cheat tables. */
class GameMods(val mods: List<Mod>, val cheats: List<CheatTable>) {
    /**
     * True only when there are neither mods nor cheat tables.
     */
    val isEmpty get() = mods.isEmpty() && cheats.isEmpty()
}
