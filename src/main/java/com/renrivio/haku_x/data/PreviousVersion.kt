package com.renrivio.haku_x.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/** Files left behind by the previous X1 Box install. */
class PreviousVersion(private val context: Context) {

    /** The x1box folders under the external and the internal files dir. */
    private val x1box: List<File> = listOf(context.getExternalFilesDir(null), context.filesDir)
        .filterNotNull().map { File(it, "x1box") }

    /** The previous install's drive image and system files. */
    class Found(
        val hdd: Image,
        val mcpx: File?,
        val flash: File?,
        val eeprom: File?,
    )

    /** The drive image: an [Image] is either a local file or a Uri (+ byte size). */
    class Image(val file: File?, val uri: Uri?, val size: Long)

    /** The previous install, or null if there isn't a usable one. */
    fun find(): Found? {
        // The first xemu.toml found in the x1box folders, if any.
        val configs = x1box.map { File(it, "xemu.toml") }
        /**
         * Only the first existing xemu.toml is read. A read or parse failure gives an empty map
         * rather than an error.
         */
        val toml = configs.firstOrNull { it.isFile }
            ?.let { runCatching { sysFiles(it.readText()) }.getOrNull() }.orEmpty()
        val prefs = context.getSharedPreferences("x1box_prefs", Context.MODE_PRIVATE)

        /**
         * A local image wins over the saved Uri, and its size is the file length.
         */
        val hdd = findLocal(toml, prefs, "hdd_path", "hddPath", "hdd.img")
            ?.let { Image(it, null, it.length()) }
            ?: run {
                // No local drive image: fall back to the saved Uri if it is still readable.
                val uri = prefs.getString("hddUri", null)?.let(Uri::parse) ?: return null
                // A Uri that can no longer be read means there is no usable install.
                if (!Storage.hasReadPermission(context, uri)) return null
                Image(null, uri, size(uri))
            }
        return Found(
            hdd,
            findLocal(toml, prefs, "bootrom_path", "mcpxPath", "mcpx.bin"),
            findLocal(toml, prefs, "flashrom_path", "flashPath", "flash.bin"),
            findLocal(toml, prefs, "eeprom_path", null, "eeprom.bin"),
        )
    }

    /** The local file the previous install used: its config or pref path, else its default name. */
    private fun findLocal(
        toml: Map<String, String>,
        prefs: SharedPreferences,
        tomlKey: String,
        prefKey: String?,
        name: String,
    ): File? {
        // The toml path comes before the pref path. Only an existing regular file counts, and
        // after that the default name is tried in each x1box folder, external first.
        val candidates = listOf(toml[tomlKey], prefKey?.let { prefs.getString(it, null) })
            .filterNotNull().map(::File)
        return candidates.firstOrNull(File::isFile) ?: x1box.map { File(it, name) }
            .firstOrNull(File::isFile)
    }

    /** The previous drive image if it lies directly in an x1box folder, or null if there isn't one. */
    fun leftoverImage(): File? {
        val hdd = find()?.hdd?.file ?: return null
        // An image found through a config or pref path outside the x1box folders gives null.
        return if (hdd.parentFile in x1box) hdd else null
    }

    /**
     * A failed query, a null cursor or an empty result all give 0.
     */
    fun size(uri: Uri): Long = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)
            ?.use { if (it.moveToFirst()) it.getLong(0) else 0L } ?: 0L
    }.getOrDefault(0L)

    companion object {
        /** Quoted `key = "value"` entries of the `[sys.files]` section. */
        fun sysFiles(toml: String): Map<String, String> {
            val out = HashMap<String, String>()
            var inSection = false
            for (raw in toml.lineSequence()) {
                val line = raw.trim()
                if (line.startsWith("[")) {
                    // Any other header closes the section, and a later [sys.files] reopens it.
                    inSection = line == "[sys.files]"
                    continue
                }
                if (!inSection) continue
                // The key is letters and underscores only. The value must close with the same
                // quote it opened with, and escapes are not processed, so bootrom_path = "a.bin"
                // maps bootrom_path to a.bin.
                val match = Regex("""^([A-Za-z_]+)\s*=\s*(['"])(.*)\2\s*$""").find(line) ?: continue
                out[match.groupValues[1]] = match.groupValues[3]
            }
            return out
        }
    }
}
