package com.renrivio.haku_x.data.hdd

import android.content.Context
import java.io.File
import java.util.Properties

/** Lookups the hard disk screen makes once while it is shown. */
object HddRepository {

    /**
     * Title names by save folder name (the title id as eight upper-case hex digits), from the disc
     * info the library keeps in files/disc_info/<key>.info (`id` and `title`).
     */
    fun loadKnownNames(context: Context): Map<String, String> {
        val out = HashMap<String, String>()
        for (f in File(context.filesDir, "disc_info").listFiles().orEmpty()) {
            if (f.extension != "info") continue
            // An unreadable entry only leaves its title unnamed.
            val p = runCatching { Properties().apply { f.reader().use { load(it) } } }.getOrNull() ?: continue
            val id = p.getProperty("id")?.uppercase() ?: continue
            p.getProperty("title")?.takeIf { it.isNotBlank() }?.let { out.putIfAbsent(id, it) }
        }
        return out
    }

    /**
     * Occasion codes: nothing in the app or its data defines any, and the screen only keeps what
     * this returns, so the list is empty.
     */
    fun loadOccasionCodes(context: Context): List<String> = emptyList()
}
