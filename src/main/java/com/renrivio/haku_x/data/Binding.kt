/*
 * Represents an input binding as either a key code or an axis with a direction, and converts it to
 * and from a short string. encode writes "k" plus the code, or "a" plus the axis and a sign.
 * decode parses that back and returns null for text it cannot read.
 */
package com.renrivio.haku_x.data

/** An input binding to a key code or an axis direction, encodable as a string. */
sealed class Binding {
    class Key(val code: Int) : Binding() {
        override fun hashCode(): Int = code.hashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Key) return false

            return code == other.code
        }

        override fun toString(): String = "Key(code=$code)"
    }

    class Axis(val axis: Int, val dir: Int) : Binding() {
        override fun hashCode(): Int = axis.hashCode() * 31 + dir.hashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Axis) return false

            if (axis != other.axis) return false
            return dir == other.dir
        }

        override fun toString(): String = "Axis(axis=$axis, dir=$dir)"
    }

    /**
     * Any non-negative dir encodes as "+", so Axis(2, 0) becomes "a2+" and decodes back with dir
     * 1.
     */
    fun encode(): String {
        return when (this) {
            is Key -> "k$code"
            is Axis -> "a$axis${if (dir < 0) "-" else "+"}"
        }
    }

    companion object {
        fun decode(s: String): Binding? {
            return when {
                s.startsWith("k") -> s.drop(1).toIntOrNull()?.let { Key(it) }
                // Takes the text between the leading "a" and the last character, so "a12-" gives
                // axis 12 with dir -1. Any last character other than '-' gives dir 1.
                s.startsWith("a") && s.length > 2 -> s.substring(1, s.length - 1).toIntOrNull()?.let {
                    Axis(it, if (s.last() == '-') -1 else 1)
                }
                else -> null
            }
        }
    }
}
