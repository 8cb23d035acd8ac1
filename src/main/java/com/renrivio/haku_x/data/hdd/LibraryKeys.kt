package com.renrivio.haku_x.data.hdd

import android.content.Context
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.DiscInfoCache
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.GameScanner
import com.renrivio.haku_x.data.XboxDisc

/**
 * Collects save keys for the wanted title ids from the games in the library. Games whose cached
 * title id is wanted are opened first, then the rest. A key found as a disc's first entry wins;
 * keys from later entries are only used for ids that no disc had first.
 */
object LibraryKeys {

    fun load(context: Context, wanted: Set<Long>): Map<Long, ByteArray> {
        if (wanted.isEmpty()) return emptyMap()
        val games = GameScanner.scan(context, AppPrefs(context).gamesFolders)
        val cache = DiscInfoCache(context)

        fun titleId(g: Game): Long? =
            cache.cached(g)?.titleId?.takeIf { wanted.contains(it) }

        // Games whose cached title id is wanted go first, so the loop can often stop before
        // opening every disc.
        val (matching, others) = games.partition { titleId(it) != null }
        val out = HashMap<Long, ByteArray>()
        val fallback = HashMap<Long, ByteArray>()

        for (g in matching + others) {
            // Stop once every wanted id has a first-entry key. Fallback keys never count toward
            // this, so the loop keeps going while an id has only a fallback key.
            if (wanted.all { it in out }) break
            // A disc that fails to open or gives no keys is skipped.
            val keys = XboxDisc.open(context, g.uri) { it.saveKeys } ?: continue
            keys.entries.firstOrNull()?.let { (id, k) ->
                if (id in wanted) out.putIfAbsent(id, k)
            }
            for ((id, k) in keys.entries.drop(1)) {
                if (id in wanted) fallback.putIfAbsent(id, k)
            }
        }
        // Fallback keys only fill ids that no disc listed first.
        for ((id, k) in fallback) out.putIfAbsent(id, k)
        return out
    }
}
