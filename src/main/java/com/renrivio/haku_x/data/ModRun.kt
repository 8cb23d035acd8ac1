package com.renrivio.haku_x.data

import android.content.Context
import android.util.Log
import java.io.File

/** Writes the session manifest for a game: files of enabled mods, the patch lines of
 *  all mods (tagged on or off), the refresh override and the cheat choices. */
object ModRun {
    /** Returns the manifest file for this game plus its cheats, or null when the game
     *  has nothing defined. */
    fun write(context: Context, gameKey: String): Pair<File, List<CheatInfo>>? {
        // An empty catalog yields null, so no manifest file is written or overwritten.
        val game = ModCatalog.load(context, gameKey)
        if (game.isEmpty) return null

        val choices = ModChoices(context, gameKey)
        val out = ArrayList<String>()
        // Enabled means the stored choice for the mod id is true; order follows the catalog.
        val enabled = game.mods.filter { choices.mod(it.id) }

        // Files of enabled mods get extracted now.
        for (mod in enabled) {
            for ((xisoPath, file) in ModCatalog.extract(context, gameKey, mod.id)) {
                // Xiso paths take backslashes, so "a/b.xbe" is written as "a\b.xbe".
                out += "file\t${xisoPath.replace('/', '\\')}\t${file.absolutePath}"
            }
        }
        // Patch lines of every mod, tagged "patch" when enabled and "patchoff" otherwise.
        for (mod in game.mods) {
            // Membership is by data-class equality, so two mods with equal fields share one
            // status.
            val tag = if (mod in enabled) "patch" else "patchoff"
            for ((xbe, line) in mod.patches) out += "$tag\t$xbe\t${mod.id}\t$line"
        }
        // Take the largest positive refresh among enabled mods.
        enabled.maxOfOrNull { it.refresh }?.takeIf { it > 0 }?.let { out += "refresh\t$it" }
        // Each cheat line is followed by its code lines, so order ties codes to the cheat above.
        for (cheat in game.cheats) {
            val on = if (choices.cheat(cheat.name)) 1 else 0
            val once = if (cheat.once) 1 else 0
            out += "cheat\t$on\t$once\t${cheat.name}"
            for (line in cheat.code) out += "code\t$line"
        }

        // Every game writes the same path, so a new session replaces the last manifest.
        val file = File(context.filesDir, "native/mods.txt").also { it.parentFile?.mkdirs() }
        // A trailing newline ends the last line; an empty list still writes a single newline.
        file.writeText(out.joinToString("\n", postfix = "\n"))
        Log.i("hakuX-mods", "$gameKey: ${enabled.size} of ${game.mods.size} mods on, ${game.cheats.size} cheats")
        return file to game.cheats
    }
}
