/*
 * Holds the library screen's state and derives the list to show. Games are first reduced to one
 * dump per release, then titles that clash are renamed from their file paths, then the list is
 * filtered by the trimmed query. Games whose info is missing or has a zero titleId skip
 * deduplication and always stay.
 */
package com.renrivio.haku_x.ui.library

import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameScanner

data class LibraryState(
    val folderReady: Boolean = false,
    val loading: Boolean = false,
    val toRead: Int = 0,
    val read: Int = 0,
    private val games: List<Game> = emptyList(),
    val query: String = "",
    val info: Map<Uri, DiscInfo> = emptyMap(),
    val icons: Map<Uri, ImageBitmap> = emptyMap(),
    val conversion: Conversion? = null,
) {
    /**
     * Recomputed on every read, and a blank or whitespace-only query shows everything.
     */
    val visibleGames: List<Game>
        get() =
            distinctTitles(onePerDisc()).let { shown ->
                val q = query.trim()
                if (q.isEmpty()) {
                    shown
                } else {
                    shown.filter { it.title.contains(q, ignoreCase = true) }
                }
            }

    // Of several dumps of the same release, keeps one (preferring non-full dumps, then the first file name).
    fun onePerDisc(): List<Game> {
        val withId =
            games.filter {
                (info[it.uri]?.titleId ?: 0L) != 0L
            }
        // getValue cannot throw here because withId kept only games that have an info entry. For
        // example, a full a.iso and a non-full b.iso of one release keep b.iso.
        val keep =
            withId.groupBy { info.getValue(it.uri).release }
                .values
                .mapTo(hashSetOf()) { discs ->
                    discs.filterNot { info.getValue(it.uri).isFullDump }
                        .ifEmpty { discs }
                        .minBy { it.relativePath.substringAfterLast('/').lowercase() }
                        .uri
                }
        return games.filter { ((info[it.uri]?.titleId ?: 0L) == 0L) || it.uri in keep }
    }

    fun distinctTitles(shown: List<Game>): List<Game> {
        var out = shown
        // The first pass uses fileTitle without the full path and the second pass uses it with the
        // full path. The loop stops early once all titles are unique.
        for (fullPath in listOf(false, true)) {
            val dups = out.groupingBy { it.title.lowercase() }.eachCount().filterValues { it > 1 }.keys
            if (dups.isEmpty()) break
            out = out.map { g -> if (g.title.lowercase() in dups) g.copy(title = GameScanner.fileTitle(g.relativePath, fullPath)) else g }
        }
        // The identity check re-sorts only when some title was changed and otherwise keeps the
        // input order.
        return if (out !== shown) out.sortedBy { it.title.lowercase() } else shown
    }
}
