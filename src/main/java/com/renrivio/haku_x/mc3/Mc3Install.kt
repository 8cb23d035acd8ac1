package com.renrivio.haku_x.mc3

import android.content.Context
import android.net.Uri

import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.DiscInfoCache
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameScanner
import com.renrivio.haku_x.data.Storage

object Mc3Install {
    // Empty, so matching relies on the disc title.
    val MC3_TITLE_IDS: Set<Long> = emptySet()

    sealed interface Result {
        class Found(val game: Game, val verified: Boolean) : Result
        object NoFolder : Result
        object NoDiscs : Result
        class NotFound(val titles: List<String>) : Result
    }

    /**
     * Scans every ready folder for .iso discs. A disc at [savedPath] is used
     * if its info identifies it as MC3; otherwise discs whose file name reads
     * as Max Payne 2 are tried first, then all discs. When nothing matches,
     * the distinct titles of the discs found are returned.
     */
    fun find(context: Context, folders: List<Uri>, savedPath: String?): Result {
        val ready = folders.filter { Storage.isFolderReady(context, it) }
        if (ready.isEmpty()) return Result.NoFolder
        val discs = GameScanner.scan(context, ready)
            .filter { it.relativePath.lowercase().endsWith(".iso") }
        if (discs.isEmpty()) return Result.NoDiscs
        val cache = DiscInfoCache(context)

        // Prefers the cached disc info and reads the disc only on a cache miss.
        fun info(game: Game): DiscInfo? = cache.cached(game) ?: cache.read(game)

        fun readsAsMc3(game: Game): Boolean {
            val disc = info(game)
            return disc != null && isMc3(disc)
        }

        // Among MC3 discs, orders by dump completeness, then by path.
        fun best(games: List<Game>): Game? =
            games.filter { readsAsMc3(it) }
                .sortedWith(compareBy<Game>(
                    { info(it)?.isFullDump == true },
                    { it.relativePath.lowercase() },
                ))
                .firstOrNull()

        // The saved disc counts only if it is still present and its info still reads as MC3.
        savedPath?.let { saved ->
            val disc = discs.firstOrNull { it.relativePath == saved }
            if (disc != null && readsAsMc3(disc)) {
                return Result.Found(disc, verified = true)
            }
        }
        // Matches on the file name only, since folder names would cause false hits.
        val maxPaynes = discs.filter {
            val name = it.relativePath.substringAfterLast('/')
            isMaxPayne2(name)
        }
        best(maxPaynes)?.let { return Result.Found(it, verified = true) }
        // Falls back to every disc because a file name need not name the game.
        best(discs)?.let { return Result.Found(it, verified = true) }
        // Discs whose info cannot be read are left out; a null info title falls back to the game
        // title.
        val titles = discs.mapNotNull { disc -> info(disc)?.let { it.title ?: disc.title } }
            .distinct()
        return Result.NotFound(titles)
    }

    /**
     * With MC3_TITLE_IDS empty, only the title check can match.
     */
    internal fun isMc3(disc: DiscInfo): Boolean =
        disc.titleId in MC3_TITLE_IDS || disc.title?.let { isMaxPayne2(it) } == true

    // Compares letters and digits only, ignoring case.
    internal fun isMaxPayne2(text: String): Boolean {
        val key = text.lowercase().filter { it.isLetterOrDigit() }
        // The second check is already covered by the first, since "maxpayne2thefall" contains
        // "maxpayne2".
        return key.contains("maxpayne2") || key.contains("maxpayne2thefall")
    }
}
