package com.renrivio.haku_x.data.hdd

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * The files dumped from the user's own Xbox: MCPX boot ROM, BIOS (flash) and EEPROM, kept in the
 * app's native folder under the names the previous version used.
 */
class ConsoleFiles(context: Context) {

    /** Each kind with its file name and the sizes a dump of it can have. */
    enum class Kind(val file: String, val sizes: Set<Int>) {
        MCPX("mcpx.bin", setOf(512)),
        BIOS("flash.bin", setOf(256 * 1024, 512 * 1024, 1024 * 1024)),
        EEPROM("eeprom.bin", setOf(256)),
    }

    enum class State { UNSET, SET, BAD }

    class Status(private val states: Map<Kind, State>) {
        /** All three files are there and look right: disk images can be imported and saves re-signed. */
        val ready: Boolean get() = Kind.entries.all { states[it] == State.SET }

        operator fun get(kind: Kind): State = states.getValue(kind)
    }

    private val native = File(context.filesDir, "native")

    private fun file(kind: Kind) = File(native, kind.file)

    fun status(): Status = Status(Kind.entries.associateWith {
        val f = file(it)
        when {
            !f.isFile -> State.UNSET
            it.sizes.any { n -> n.toLong() == f.length() } -> State.SET
            else -> State.BAD
        }
    })

    /**
     * Stores [input] as the [kind] file. A dump of the wrong size is refused and the file already
     * set stays as it was.
     */
    fun set(kind: Kind, input: InputStream) {
        // One byte past the largest size is enough to tell that a file is too big.
        val limit = kind.sizes.max() + 1
        val data = input.readNBytes(limit)
        if (data.size !in kind.sizes) throw IOException("not a valid ${kind.name} file: ${data.size} bytes")
        native.mkdirs()
        // Written beside it and renamed, so a failed write never leaves half a file.
        val tmp = File(native, "${kind.file}.tmp")
        tmp.writeBytes(data)
        if (!tmp.renameTo(file(kind))) {
            tmp.delete()
            throw IOException("can't store the ${kind.name} file")
        }
    }

    /** Takes over the previous install's [file]; false when it can't be read or isn't a valid dump. */
    fun adopt(kind: Kind, file: File): Boolean = runCatching { file.inputStream().use { set(kind, it) } }.isSuccess

    /** The re-signer for saves brought in from another console; null while the files aren't all set. */
    fun resigner(): SaveResigner? = if (status().ready) SaveResigner() else null
}
