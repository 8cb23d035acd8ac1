package com.renrivio.haku_x.data

/**
 * A cheat represented by its name, note, whether it applies once & the input code to enter it.
 */
class CheatInfo(val name: String, val note: String, val once: Boolean, val code: List<Any>) {

    /**
     * Value equality over all four fields. Code is compared element by element through each
     * element's own equals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CheatInfo) return false

        if (name != other.name) return false
        if (note != other.note) return false
        if (once != other.once) return false
        if (code != other.code) return false

        return true
    }

    /**
     * Combines the same fields as equals so that equal cheats hash alike.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + note.hashCode()
        result = 31 * result + once.hashCode()
        result = 31 * result + code.hashCode()
        return result
    }

    override fun toString(): String {
        return "CheatInfo(name=$name, note=$note, once=$once, code=$code)"
    }
}
