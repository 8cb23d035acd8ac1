package com.renrivio.haku_x.data

import android.content.Context
import android.util.Log
import java.io.File
import java.security.MessageDigest

/**
 * The on-disk savestate store for one game: ten slots of state file + thumbnail,
 * rooted at `files/native/states/<folder>/`.
 *
 * Readable ASCII ids are used as the folder name as-is; anything else gets a
 * 16-hex SHA-1 prefix.
 *
 * [adoptLegacy] pulls loose slot files in from an older folder, newest per
 * slot. The folder may also hold a `blobs/` subfolder, which is removed once
 * no slot remains.
 */
class SaveStateStore(context: Context, gameKey: String, discUri: String?) {

    val root = File(context.filesDir, "native/states")
    val dir = File(root, folder(gameKey))

    init {
        // States kept under the folder named by the disc URI's hash are moved into this one.
        if (discUri != null) adoptLegacy(File(root, hash(discUri)))
    }

    /** `slotN.hxs` / `slotN.jpg`. */
    fun state(slot: Int) = File(dir, "slot$slot.hxs")
    fun thumb(slot: Int) = File(dir, "slot$slot.jpg")

    /** Filled slots, ascending. */
    fun saved(): List<Int> = (1..10).filter { state(it).isFile }

    /** Create the folder before a save writes into it. */
    fun prepare() {
        dir.mkdirs()
    }

    /** Drop one slot; the blobs folder goes once no slot remains. */
    fun delete(slot: Int) {
        state(slot).delete()
        thumb(slot).delete()
        // Only slots 1 to 10 are checked for a state file, so a leftover thumbnail does not keep
        // blobs.
        if (saved().isEmpty()) File(dir, "blobs").deleteRecursively()
    }

    /**
     * Pull loose `slotN.hxs`/`.jpg` files in from a legacy layout directory
     * and remove it. The newer file wins per slot.
     */
    fun adoptLegacy(old: File) {
        // Adopting the folder into itself would rename each slot onto itself and then delete every
        // file, so that case returns early.
        if (old == dir || !old.isDirectory) return
        dir.mkdirs()
        for (slot in 1..10) {
            val src = File(old, "slot$slot.hxs").takeIf { it.isFile } ?: continue
            val dst = state(slot)
            // An existing state at least as new as the legacy one is kept; the skipped legacy file
            // is deleted in the cleanup below.
            if (dst.isFile && src.lastModified() <= dst.lastModified()) continue
            src.renameTo(dst)
            // The thumbnail moves only with its state, so a kept slot keeps its own picture.
            File(old, "slot$slot.jpg").takeIf { it.isFile }?.renameTo(thumb(slot))
            Log.i("hakuX-library", "savestate slot $slot moved from ${old.name} to ${dir.name}")
        }
        // Remove whatever else is left, then the folder itself.
        old.listFiles()?.forEach { it.deleteRecursively() }
        old.delete()
    }

    /**
     * hash() always gives 16 hex characters, because negative bytes also print as two digits (-1
     * gives "ff"). slotOf() does no range check: "slot0.hxs" gives 0, and too many digits give
     * null.
     */
    companion object {
        /** A readable id keeps its name; anything else hashes. */
        fun folder(key: String): String =
            if (key.matches(Regex("[A-Za-z0-9._-]{1,64}"))) key else hash(key)

        /** The first 8 bytes of the string's SHA-1, as hex. */
        fun hash(s: String): String =
            MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).take(8)
                .joinToString("") { "%02x".format(it) }

        /** The slot a state path names — `…/slotN.hxs` → `N`. */
        fun slotOf(path: String): Int? =
            Regex("""slot(\d+)\.hxs$""").find(path)?.groupValues?.get(1)?.toIntOrNull()
    }
}
