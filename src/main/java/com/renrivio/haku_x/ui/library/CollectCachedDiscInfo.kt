package com.renrivio.haku_x.ui.library

import android.net.Uri
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.Game
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the uri→[DiscInfo] map for the games from what the disc info cache
 * already holds; games without a cached entry are left out.
 */
class CollectCachedDiscInfo(
    private val games: List<Game>,
    private val model: LibraryViewModel,
) : suspend (CoroutineScope) -> HashMap<Uri, DiscInfo> {
    override suspend fun invoke(scope: CoroutineScope): HashMap<Uri, DiscInfo> {
        // A fresh map per call, so the caller owns it; an empty game list yields an empty map.
        val info = HashMap<Uri, DiscInfo>()
        for (game in games) {
            (model.discInfo.cached(game))?.let { info[game.uri] = it }
        }
        // Only cached entries appear here; nothing is read from disc, so uncached games have no
        // info yet.
        return info
    }
}
