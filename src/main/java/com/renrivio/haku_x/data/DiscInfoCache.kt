package com.renrivio.haku_x.data

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.security.MessageDigest
import java.util.Properties

/**
 * What we know about each disc: its title, title ID and artwork.
 *
 * Reading one opens the disc, so it is cached, keyed by the disc's URI and size.
 */
class DiscInfoCache(context: Context) {

    private val app = context.applicationContext
    private val dir = File(app.filesDir, "disc_info")

    /** What we have already read off this disc, if anything. */
    fun cached(game: Game): DiscInfo? =
        // The key depends on URI and size, so a file that changes size gets a fresh entry.
        cached(key(game))

    /** Everything read off discs so far. */
    fun all(): List<DiscInfo> =
        dir.listFiles { f -> f.extension == "info" }.orEmpty().mapNotNull { cached(it.nameWithoutExtension) }

    private fun cached(key: String): DiscInfo? {
        val file = File(dir, "$key.info")
        if (!file.isFile) return null

        val info = Properties()
        try {
            file.reader().use { info.load(it) }
        } catch (_: Exception) {
            // An unreadable file counts as nothing cached.
            return null
        }

        // A missing or unparsable version or partition drops the whole entry, while title, ID and
        // regions fall back to null or zero.
        return DiscInfo(
            title = info.getProperty("title").takeIf { !it.isNullOrBlank() },
            titleId = info.getProperty("id")?.toLongOrNull(16) ?: 0L,
            version = info.getProperty("version")?.toLongOrNull(16) ?: return null,
            regions = info.getProperty("regions")?.toIntOrNull() ?: 0,
            partition = info.getProperty("partition")?.toLongOrNull(16) ?: return null,
            icon = File(dir, "$key.png").takeIf { it.isFile },
        )
    }

    /**
     * Reads the disc and remembers what it said. Returns null for a disc we cannot read.
     */
    fun read(game: Game): DiscInfo? {
        // The icon is kept apart from the info so it can be written out as a PNG before the info
        // is stored.
        val (info, icon) = XboxDisc.open(app, game.uri) { disc ->
            DiscInfo(disc.titleName, disc.titleId, disc.version, disc.regions, disc.partitionOffset, null) to disc.titleImage()
        } ?: return null

        val key = key(game)
        dir.mkdirs()

        // Written to a temporary file first, so a half-written PNG never takes the icon's name.
        val art = icon?.let { File(dir, "$key.tmp").also { f -> f.outputStream().use { out -> it.compress(Bitmap.CompressFormat.PNG, 100, out) } } }
            ?.let { tmp -> File(dir, "$key.png").takeIf { png -> tmp.renameTo(png) } }

        // The info is stored even when the artwork could not be written.
        store(key, info)
        return info.copy(icon = art)
    }

    /** Moves what was read of [from] over to [to], its converted file, which is no full dump. */
    fun converted(from: Game, info: DiscInfo, to: Game) {
        val old = key(from)
        val new = key(to)
        dir.mkdirs()

        // The artwork carries over to the converted file.
        File(dir, "$old.png").takeIf { it.isFile }?.copyTo(File(dir, "$new.png"), overwrite = true)

        // Stored with partition zero, since the converted file is no full dump.
        store(new, info.copy(partition = 0L))
        // Dropping the old key last leaves the copied artwork in place if the copy fails.
        forget(old)
    }

    /**
     * Deletes every cached file whose key belongs to none of these games, including stray
     * temporary files.
     */
    fun retainOnly(games: List<Game>) {
        val keys = games.mapTo(HashSet()) { key(it) }
        dir.listFiles()?.forEach { if (it.name.substringBefore('.') !in keys) it.delete() }
    }

    fun store(key: String, info: DiscInfo) {
        Properties().apply {
            setProperty("title", info.title ?: "")
            setProperty("id", info.titleIdText)
            setProperty("version", info.version.toString(16))
            setProperty("regions", info.regions.toString())
            setProperty("partition", info.partition.toString(16))
        }.let { p -> File(dir, "$key.info").writer().use { p.store(it, null) } }
    }

    /**
     * Deleting files that do not exist does no harm, so all three extensions are tried.
     */
    fun forget(key: String) = listOf("info", "png", "tmp").forEach { File(dir, "$key.$it").delete() }

    fun key(game: Game): String {
        val hash = MessageDigest.getInstance("SHA-1")
            .digest("${game.uri}|${game.sizeBytes}".toByteArray())
        // The first ten digest bytes give a twenty-character hex key.
        return hash.take(10).joinToString("") { "%02x".format(it) }
    }
}
