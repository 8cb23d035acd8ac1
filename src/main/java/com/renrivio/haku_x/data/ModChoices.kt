/*
 * Stores per-game on/off choices for mods and cheats in one JSON file, with keys "<game>/mod/<id>"
 * and "<game>/cheat/<name>". A lock shared across instances guards every read and write. Each
 * write re-reads the file, changes one key and swaps the file in through a temporary file. Until
 * the file exists, reads fall back to the boolean entries in "per_game_mods" preferences.
 */
package com.renrivio.haku_x.data

import android.content.Context
import java.io.File
import org.json.JSONObject

class ModChoices(
    context: Context,
    private val game: String,
) {
    private val app = context.applicationContext
    private val file = File(context.filesDir, "mod_choices.json")

    fun mod(id: String) = read().optBoolean("$game/mod/$id", false)

    fun setMod(id: String, on: Boolean) = write("$game/mod/$id", on)

    fun cheat(name: String) = read().optBoolean("$game/cheat/$name", false)

    fun setCheat(name: String, on: Boolean) = write("$game/cheat/$name", on)

    fun read(): JSONObject {
        synchronized(LOCK) {
            // If the file is unreadable, this yields an empty object, and the next write then
            // replaces all earlier choices.
            if (file.exists()) return try {
                JSONObject(file.readText())
            } catch (e: Exception) {
                JSONObject()
            }
            val old = app.getSharedPreferences("per_game_mods", Context.MODE_PRIVATE).all
            val new = JSONObject()
            for ((k, v) in old) if (v is Boolean) new.put(k, v)
            return new
        }
    }

    fun write(
        key: String,
        on: Boolean,
    ) {
        synchronized(LOCK) {
            val json = read()
            // Turning a choice off removes its key, and a missing key reads as false.
            if (on) json.put(key, true) else json.remove(key)
            val tmp = File(file.parentFile, "mod_choices.json.${android.os.Process.myPid()}.tmp")
            tmp.writeText(json.toString())
            tmp.renameTo(file)
        }
    }

    companion object {
        private val LOCK = Any()
    }
}
