package com.renrivio.haku_x.data

/** What ships with a game: mods and cheat tables. */
class GameMods(val mods: List<ModInfo>, val cheats: List<CheatInfo>) {
    /**
     * True only when there are neither mods nor cheat tables.
     */
    val isEmpty get() = mods.isEmpty() && cheats.isEmpty()
}
