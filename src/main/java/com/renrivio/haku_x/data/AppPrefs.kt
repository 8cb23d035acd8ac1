package com.renrivio.haku_x.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.content.edit
import org.json.JSONObject
import java.util.Locale

class AppPrefs(context: Context) {
    private val sp = context.getSharedPreferences("x1box_prefs", Context.MODE_PRIVATE)

    // games folders, one per line; falls back to the single folder key when the list was never written
    var gamesFolders: List<Uri>
        get() = sp.getString("gamesFolders", null)
            ?.lines()
            ?.filter { it.isNotBlank() }
            ?.map { Uri.parse(it) }
            ?: listOfNotNull(sp.getString("gamesFolderUri", null)?.let { Uri.parse(it) })
        set(value) = sp.edit {
            // Duplicates are dropped before writing, so setting [a, b, a] stores "a\nb" and the
            // first entry stays a.
            val v = value.distinct()
            putString("gamesFolders", v.joinToString("\n"))
            // The single folder key mirrors the first entry so the getter's fallback still gives
            // the same first folder; an empty list writes null, which removes the key.
            putString("gamesFolderUri", v.firstOrNull()?.toString())
        }

    // the first folder; setting it replaces the first entry and keeps the rest
    var gamesFolderUri: Uri?
        get() = gamesFolders.firstOrNull()
        set(value) {
            // Setting null drops the first entry, so [a, b, c] becomes [b, c]; setting x gives [x,
            // b, c], and x is deduplicated if it also appears later.
            gamesFolders = listOfNotNull(value) + gamesFolders.drop(1)
        }

    // a new folder goes last; one already listed stays where it is
    fun addGamesFolder(uri: Uri) {
        gamesFolders = gamesFolders + uri
    }

    fun removeGamesFolder(uri: Uri) {
        gamesFolders = gamesFolders - uri
    }

    // swaps the folder with its neighbour above or below; at either end nothing moves
    fun moveGamesFolder(folder: Uri, up: Boolean) {
        val list = gamesFolders.toMutableList()
        val i = list.indexOf(folder)
        val j = if (up) i - 1 else i + 1
        if (i < 0 || j !in list.indices) return
        list[i] = list[j].also { list[j] = folder }
        gamesFolders = list
    }

    // clears stored values that point at folders or games that can no longer be read
    fun dropStale(lastGameUsable: Boolean, usableFolders: List<Uri>) {
        val oldFolders = gamesFolders
        // The list is rewritten only when the counts differ; this assumes usableFolders is a
        // subset of the stored folders.
        if (usableFolders.size != oldFolders.size) {
            gamesFolders = oldFolders.filter { it in usableFolders }
        }
        // Legacy keys are removed only after migration has been recorded, so a migration that has
        // not run yet can still read them.
        val legacy = if (previousMigrated) {
            listOf("mcpxUri", "mcpxPath", "flashUri", "flashPath", "hddUri", "hddPath")
        } else {
            emptyList()
        }
        sp.edit {
            (legacy + listOf("library_cover_grid", "library_box_art_lookup")).forEach { remove(it) }
            if (!lastGameUsable) {
                remove("dvdUri")
                remove("dvdPath")
            }
            // Only fires when folders were stored and none survived; a fresh install with no
            // folders keeps setup_complete as it is.
            if (usableFolders.isEmpty() && oldFolders.isNotEmpty()) {
                // every folder is gone, so forget them and run setup again
                remove("gamesFolderUri")
                remove("gamesFolders")
                // Writing false together with the removals means setupComplete reads false
                // whenever no folders are stored here.
                putBoolean("setup_complete", false)
            }
        }
    }

    // set once the previous version's settings were migrated; dropStale then removes the legacy keys
    var previousMigrated: Boolean
        get() = sp.getBoolean("previous_version_migrated", false)
        set(value) = sp.edit { putBoolean("previous_version_migrated", value) }

    // whether first-run setup has finished
    var setupComplete: Boolean
        get() = sp.getBoolean("setup_complete", false)
        set(value) = sp.edit { putBoolean("setup_complete", value) }

    val lastGameUri: Uri?
        get() = sp.getString("dvdUri", null)?.let { Uri.parse(it) }

    // commit() rather than apply() so the write is on disk before returning
    fun rememberLaunch(uri: Uri, relativePath: String?, title: String?) {
        // The launch fields are written in one synchronous commit, so uri, relative path and title
        // are never seen half-updated.
        sp.edit(commit = true) {
            putString("dvdUri", uri.toString())
            // dvdPath is removed so lastGamePath cannot point at a different game than
            // lastGameUri.
            remove("dvdPath")
            // A null relativePath or title removes its key.
            putString("current_game_relative_path", relativePath)
            putString("current_game_title", title)
        }
    }

    val lastGamePath: String?
        get() = sp.getString("dvdPath", null)

    // AV pack reported to the console
    var avPack: String
        get() = sp.getString("video_av_pack", "hdtv") ?: "hdtv"
        set(value) = sp.edit { putString("video_av_pack", value) }

    var renderScale: Int
        get() = sp.getInt("render_scale", 1)
        set(value) = sp.edit { putInt("render_scale", value) }

    var showHitches: Boolean
        get() = sp.getBoolean("show_hitches", true)
        set(value) = sp.edit { putBoolean("show_hitches", value) }

    var showFps: Boolean
        get() = sp.getBoolean("show_fps", true)
        set(value) = sp.edit { putBoolean("show_fps", value) }

    var asyncShaders: Boolean
        get() = sp.getBoolean("async_shaders", true)
        set(value) = sp.edit { putBoolean("async_shaders", value) }

    var prebuildShaders: Boolean
        get() = sp.getBoolean("prebuild_shaders", true)
        set(value) = sp.edit { putBoolean("prebuild_shaders", value) }

    var aspectRatio: String
        get() = sp.getString("aspect_ratio", "auto") ?: "auto"
        set(value) = sp.edit { putString("aspect_ratio", value) }

    var fxaa: Boolean
        get() = sp.getBoolean("fxaa", false)
        set(value) = sp.edit { putBoolean("fxaa", value) }

    var upscaleFilter: String
        get() = sp.getString("upscale_filter", "bilinear") ?: "bilinear"
        set(value) = sp.edit { putString("upscale_filter", value) }

    var uncapped: Boolean
        get() = sp.getBoolean("uncap_fps", false)
        set(value) = sp.edit { putBoolean("uncap_fps", value) }

    // video resolution switches
    var video480p: Boolean
        get() = sp.getBoolean("video_480p", true)
        set(value) = sp.edit { putBoolean("video_480p", value) }
    var video720p: Boolean
        get() = sp.getBoolean("video_720p", false)
        set(value) = sp.edit { putBoolean("video_720p", value) }
    var video1080i: Boolean
        get() = sp.getBoolean("video_1080i", false)
        set(value) = sp.edit { putBoolean("video_1080i", value) }


    // look sensitivity stored times ten, clamped on read
    var lookSensitivity: Float
        get() = sp.getFloat("look_sensitivity_10x", 10f).coerceIn(0.2f, 12.0f)
        set(value) = sp.edit { putFloat("look_sensitivity_10x", value) }

    var floatingMove: Boolean
        get() = sp.getBoolean("floating_move", true)
        set(value) = sp.edit { putBoolean("floating_move", value) }

    // "normal", "widescreen" or "letterbox", see videoFlags
    var screenFormat: String
        get() = sp.getString("video_screen_format", "normal") ?: "normal"
        set(value) = sp.edit { putString("video_screen_format", value) }

    // app theme, follows the system by default
    var theme: String
        get() = sp.getString("app_theme", "system") ?: "system"
        set(value) = sp.edit { putString("app_theme", value) }

    // "don't show again" flag for the Turnip renderer note
    var turnipNoteShown: Boolean
        get() = sp.getBoolean("turnip_note_shown", false)
        set(value) = sp.edit { putBoolean("turnip_note_shown", value) }

    var pal60: Boolean
        get() = sp.getBoolean("video_pal60", false)
        set(value) = sp.edit { putBoolean("video_pal60", value) }

    // console network mode, off by default
    var networkMode: String
        get() = sp.getString("console_network", "off") ?: "off"
        set(value) = sp.edit { putString("console_network", value) }

    // Kai engine setting, empty until set
    var kaiEngine: String
        get() = sp.getString("network_kai_engine", "") ?: ""
        set(value) = sp.edit { putString("network_kai_engine", value) }

    // manual LAN peers, empty until set
    var lanPeers: String
        get() = sp.getString("network_lan_peers", "") ?: ""
        set(value) = sp.edit { putString("network_lan_peers", value) }

    // console clock offset; null means none is stored
    var clockOffset: Long?
        get() = if (sp.contains("console_clock_offset")) sp.getLong("console_clock_offset", 0) else null
        set(value) = sp.edit { if (value == null) remove("console_clock_offset") else putLong("console_clock_offset", value) }
    // console language code or "auto"
    var language: String
        get() = sp.getString("console_language", "auto") ?: "auto"
        set(value) = sp.edit { putString("console_language", value) }

    var mc3GamePath: String?
        get() = sp.getString("mc3_game_path", null)
        set(value) = sp.edit { if (value == null) remove("mc3_game_path") else putString("mc3_game_path", value) }

    var mc3Music: Boolean
        get() = sp.getBoolean("mc3_music", true)
        set(value) = sp.edit { putBoolean("mc3_music", value) }

    var mc3IntroSeen: Boolean
        get() = sp.getBoolean("mc3_intro_seen", false)
        set(value) = sp.edit { putBoolean("mc3_intro_seen", value) }

    var mc3PrebuildDone: Boolean
        get() = sp.getBoolean("mc3_prebuild_done", false)
        set(value) = sp.edit { putBoolean("mc3_prebuild_done", value) }

    // stored as JSON; an unreadable entry reads as null
    var mc3Game: Game?
        get() = sp.getString("mc3_game", null)?.let {
            // Any missing field or malformed JSON reads as null instead of throwing, so a bad
            // stored entry is treated as no game.
            try {
                val j = JSONObject(it)
                Game(
                    j.getString("title"),
                    Uri.parse(j.getString("uri")),
                    j.getString("path"),
                    j.getLong("size"),
                    Uri.parse(j.getString("folder")),
                )
            } catch (_: Exception) {
                null
            }
        }
        set(value) = sp.edit {
            if (value == null) {
                remove("mc3_game")
            } else {
                // Field names here must match the ones the getter reads, or the stored game reads
                // back as null.
                putString(
                    "mc3_game",
                    JSONObject()
                        .put("title", value.title)
                        .put("uri", value.uri.toString())
                        .put("path", value.relativePath)
                        .put("size", value.sizeBytes)
                        .put("folder", value.folder.toString())
                        .toString(),
                )
            }
        }

    companion object {
        // language codes in Xbox order; index + 1 is the Xbox language id
        val XBOX_LANGUAGES = listOf("en", "ja", "de", "fr", "es", "it", "ko", "zh", "pt")

        // device language when it is one of XBOX_LANGUAGES, else English
        fun autoLanguage(): String = Locale.getDefault().language.takeIf { it in XBOX_LANGUAGES } ?: XBOX_LANGUAGES[0]

        // auto or unknown is english
        fun xboxLanguage(language: String): Int =
            XBOX_LANGUAGES.indexOf(if (language == "auto") autoLanguage() else language).coerceAtLeast(0) + 1

        // one screen format bit plus one bit per enabled video mode
        fun videoFlags(format: String, p480: Boolean, p720: Boolean, i1080: Boolean, pal60: Boolean): Int {
            // The format bits are bit 16 for widescreen and bit 20 for letterbox; "normal" and any
            // other value set neither.
            var f = 0
            when (format) {
                "widescreen" -> f = f or (1 shl 16)
                "letterbox" -> f = f or (1 shl 20)
            }
            // The mode bits are independent; e.g. widescreen with 480p and 720p gives (1 shl 16) |
            // (1 shl 17) | (1 shl 19) = 0xB0000.
            if (p720) f = f or (1 shl 17)
            if (i1080) f = f or (1 shl 18)
            if (p480) f = f or (1 shl 19)
            if (pal60) f = f or (1 shl 22)
            return f
        }
    }

}
