package com.renrivio.haku_x.data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.Locale

/**
 * Per-title settings, keyed by the game key (see [Companion.gameKey]).
 *
 * Settings found under the older key, the part of the game key before the '.', are moved
 * over to the current key.
 */
class GameOverrides(context: Context, private val game: String) {

    private val sp = context.getSharedPreferences("per_game_settings", Context.MODE_PRIVATE)

    /** The older key without the version, which this game's settings are found under and migrated from. */
    private val legacy = if (game.startsWith("path:") || !game.contains('.')) null
                         else game.substringBefore('.')

    init {
        // Only the main process migrates: separate processes each cache their own view of the
        // preferences and would write back over each other's changes.
        if (legacy != null && Application.getProcessName() == context.packageName) {
            val moved = GameSetting.entries.mapNotNull { s ->
                sp.getString("$legacy/${s.key}", null)?.let { s to it }
            }
            if (moved.isNotEmpty()) sp.edit {
                for ((s, v) in moved) {
                    // A value already under the current key wins, and the older entry is removed
                    // either way.
                    if (!sp.contains(key(s))) putString(key(s), v)
                    remove("$legacy/${s.key}")
                }
            }
        }
    }

    /** Forget this release's settings. */
    fun clear() = sp.edit { GameSetting.entries.forEach { remove(key(it)) } }

    operator fun set(setting: GameSetting, value: String?) =
        sp.edit { if (value == null) remove(key(setting)) else putString(key(setting), value) }

    /**
     * Until migration has run, settings are still read from the older key as a fallback.
     */
    operator fun get(setting: GameSetting): String? =
        sp.getString(key(setting), null)
            ?: legacy?.let { sp.getString("$it/${setting.key}", null) }

    fun key(setting: GameSetting) = "$game/${setting.key}"

    companion object {
        /**
         * The game key: title ID and version when the ID is known, the relative path when not.
         * The version is kept in the key so different releases don't share settings.
         */
        fun gameKey(titleId: Long, version: Long, relativePath: String?): String =
            if (titleId != 0L) "%08X.%d".format(Locale.ROOT, titleId, version)
            else "path:${relativePath ?: ""}"
    }
}
