/*
 * Reads game mods bundled as assets under "mods/<folder>", parses their mod.txt and cheats.txt
 * line formats, and copies a mod's asset files into app storage. Game keys map to asset folders
 * case-insensitively, through an uppercase-keyed map that is cached after the first listing; load,
 * has and extract all go through that lookup. Both parsers use content() to drop blank and '#'
 * lines and header() to read "key: value" lines. extract reuses an earlier copy when its .stamp
 * file matches the package's lastUpdateTime, and otherwise recopies.
 */
package com.renrivio.haku_x.data

import android.content.Context
import android.content.res.AssetManager
import android.util.Log
import java.io.File

object ModCatalog {

    /**
     * Any failure, such as a missing asset, yields null rather than an exception.
     */
    fun text(
        am: AssetManager,
        path: String,
    ): String? = runCatching { am.open(path).bufferedReader().use { it.readText() } }.getOrNull()

    /**
     * Trims the line and returns null for blank or '#' lines, so "  # x" gives null and " a "
     * gives "a".
     */
    fun content(line: String): String? = line.trim().takeIf { it.isNotEmpty() && !it.startsWith("#") }

    /**
     * Only letters may appear before the first colon, and the key is lowercased: "Name: Foo" gives
     * ("name", "Foo"), while ": x", "no colon" and "a b: c" give null.
     */
    fun header(line: String): Pair<String, String>? {
        val colon = line.indexOf(':')
        if (colon <= 0) return null
        val key = line.substring(0, colon).trim().lowercase()
        if (!key.all { it.isLetter() }) return null
        return key to line.substring(colon + 1).trim()
    }

    fun extract(
        context: Context,
        gameKey: String,
        mod: String,
    ): List<Pair<String, File>> {
        // Recursively copies an asset file or directory tree into the files dir.
        fun copy(
            am: AssetManager,
            files: File,
            out: MutableList<Pair<String, File>>,
            asset: String,
            rel: String,
        ) {
            // A plain file lists no children, so an empty listing is treated as a file to copy; if
            // opening it fails, the failure is logged and the path is skipped.
            val children = am.list(asset).orEmpty()
            if (children.isEmpty()) {
                val dest = File(files, rel).apply { parentFile?.mkdirs() }
                runCatching { am.open(asset).use { i -> dest.outputStream().use { i.copyTo(it) } } }
                    .onSuccess { out.add(rel to dest) }
                    .onFailure { Log.w("hakuX-mods", "$asset: ${it.message}") }
            } else {
                // rel grows from "" to "a" to "a/b", relative to the files root.
                for (c in children) copy(am, files, out, "$asset/$c", if (rel.isEmpty()) c else "$rel/$c")
            }
        }

        // An unknown game returns an empty list and touches no files.
        val folder = folder(context, gameKey) ?: return emptyList()
        val am = context.assets
        val assetFiles = "mods/$folder/$mod/files"
        // The destination uses the uppercased key, so "abc" and "ABC" share one copy.
        val dest = File(context.filesDir, "mods/${gameKey.uppercase()}/$mod")
        val destFiles = File(dest, "files")
        val stamp = File(dest, ".stamp")
        // lastUpdateTime changes when the app is installed or updated, which invalidates the
        // stamp.
        val build = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
        if (stamp.isFile && stamp.readText() == build) {
            // On a cache hit, the list is rebuilt by walking the copied tree instead of the
            // assets.
            return destFiles.walkTopDown().filter { it.isFile }.map { it.relativeTo(destFiles).path to it }.toList()
        }
        // Clearing first means files dropped from the assets do not survive a recopy.
        dest.deleteRecursively()
        val out = mutableListOf<Pair<String, File>>()
        // A mod with no files directory copies nothing but is still stamped, so the empty result
        // is cached.
        if (!am.list(assetFiles).isNullOrEmpty()) {
            copy(am, destFiles, out, assetFiles, "")
        }
        // dest may not exist yet when nothing was copied, and the stamp needs it.
        dest.mkdirs()
        stamp.writeText(build)
        return out
    }

    /**
     * Concurrent first calls may each list the assets and store their own map.
     */
    @Volatile
    private var folders: Map<String, String>? = null

    fun folders(context: Context): Map<String, String> {
        folders?.let { return it }
        // Keys are uppercased and values keep the asset name, so "Foo" maps as "FOO" to "Foo"; if
        // names differ only by case, the last one wins.
        return (context.assets.list("mods").orEmpty()).associateBy { it.uppercase() }.also { folders = it }
    }

    fun folder(context: Context, gameKey: String): String? = folders(context)[gameKey.uppercase()]

    fun has(context: Context, gameKey: String): Boolean = folder(context, gameKey) != null

    fun load(context: Context, gameKey: String): GameMods {
        val folder = folder(context, gameKey) ?: return GameMods(emptyList(), emptyList())
        val am = context.assets
        val dir = "mods/$folder"
        // Mod ids are sorted, and any directory without a readable mod.txt is skipped.
        val mods = (am.list(dir).orEmpty()).sorted().mapNotNull { id ->
            val body = text(am, "$dir/$id/mod.txt") ?: return@mapNotNull null
            parseMod(id, body)
        }
        val cheats = text(am, "$dir/cheats.txt")?.let { parseCheats(it) } ?: emptyList()
        return GameMods(mods, cheats)
    }

    /**
     * Header lines count only before the first "[module]" line; after it, every content line
     * becomes a (module, line) patch. For "name: X", "[core]", "foo" the result has name X and
     * patch ("core", "foo"). Unknown keys are ignored, a non-numeric refresh becomes 0, and an
     * empty name falls back to id.
     */
    fun parseMod(id: String, text: String): ModInfo {
        var name = ""
        var description = ""
        var author = ""
        var refresh = 0
        val patches = mutableListOf<Pair<String, String>>()
        var module: String? = null
        for (raw in text.lines()) {
            val line = content(raw) ?: continue
            if (line.startsWith("[") && line.endsWith("]")) {
                module = line.substring(1, line.length - 1).trim()
                continue
            }
            val current = module
            if (current != null) {
                patches.add(current to line)
                continue
            }
            val (k, v) = header(line) ?: continue
            when (k) {
                "name" -> name = v
                "description" -> description = v
                "author" -> author = v
                "refresh" -> refresh = v.toIntOrNull() ?: 0
            }
        }
        return ModInfo(id, name.ifEmpty { id }, description, author, patches, refresh)
    }

    /**
     * Each "[name]" starts a cheat, and lines before the first one are ignored. Inside a cheat,
     * "note: ..." sets the note (the last one wins), "once" sets the flag, and any other line,
     * including other "key: value" lines, is code.
     */
    fun parseCheats(text: String): List<CheatInfo> {
        val cheats = mutableListOf<CheatInfo>()
        var name: String? = null
        var note = ""
        var once = false
        val code = mutableListOf<String>()

        fun flush() {
            // code is copied here because it is cleared right after.
            name?.let { cheats.add(CheatInfo(it, note, once, code.toList())) }
            note = ""
            once = false
            code.clear()
        }

        for (raw in text.lines()) {
            val line = content(raw) ?: continue
            if (line.startsWith("[") && line.endsWith("]")) {
                flush()
                name = line.substring(1, line.length - 1).trim()
                continue
            }
            if (name == null) continue
            val h = header(line)
            if (h != null && h.first == "note") {
                note = h.second
            } else if (line.equals("once", ignoreCase = true)) {
                once = true
            } else {
                code.add(line)
            }
        }
        flush()
        return cheats
    }
}
