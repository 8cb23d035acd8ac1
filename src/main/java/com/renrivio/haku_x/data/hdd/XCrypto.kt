/*
 * Provides SHA-1 based MACs in two forms, plus RC4. Hmac keeps a MessageDigest already fed the
 * inner pad, so copy() can branch a keyed state and finish() runs the outer hash. compress is the
 * single-block SHA-1 step. innerMid uses it to turn a key into an inner-pad midstate. sha1From and
 * hmacMid finish hashes from such midstates, so a key's first block is hashed only once. rc4
 * stands apart and builds a fresh keystream on each call.
 */
package com.renrivio.haku_x.data.hdd

import java.security.MessageDigest

/**
 * SHA-1, HMAC-SHA1 and RC4 helpers used by the hard disk code, including HMAC-SHA1 computed
 * from precomputed SHA-1 midstates.
 */
internal object XCrypto {
    /**
     * These are the SHA-1 initial hash words, so compress(SHA1_IV, block) hashes a first block
     * from scratch.
     */
    @JvmField
    val SHA1_IV = intArrayOf(
        0x67452301, 0xEFCDAB89.toInt(), 0x98BADCFE.toInt(),
        0x10325476, 0xC3D2E1F0.toInt(),
    )

    /** HMAC-SHA1 over a clone()-able MessageDigest, so a keyed state can be copied mid-stream */
    class Hmac(@JvmField val inner: MessageDigest, @JvmField val outerKey: ByteArray) {
        // The inner pad is absorbed at once, so every Hmac built this way starts out keyed.
        constructor(key: ByteArray) : this(MessageDigest.getInstance("SHA-1"), pad(key, 0x5C)) {
            inner.update(pad(key, 0x36))
        }

        fun update(b: ByteArray, off: Int, len: Int) {
            if (len > 0) inner.update(b, off, len)
        }

        // Cloning lets the copy and the original take different further input, while both share
        // the same outerKey array.
        fun copy(): Hmac = Hmac(inner.clone() as MessageDigest, outerKey)

        // digest() resets the inner digest, so to keep going after a finish, call copy() first.
        fun finish(): ByteArray {
            val d = inner.digest()
            return MessageDigest.getInstance("SHA-1").run {
                update(outerKey)
                update(d)
                digest()
            }
        }

        companion object {
            fun pad(key: ByteArray, x: Int): ByteArray {
                // A key over 64 bytes is hashed to 20 bytes, and any shorter key is zero-filled up
                // to 64 before the XOR.
                val k = if (key.size > 64) MessageDigest.getInstance("SHA-1").digest(key) else key
                return ByteArray(64) { ((if (it < k.size) k[it].toInt() else 0) xor x).toByte() }
            }
        }
    }

    fun hmac(key: ByteArray, data: ByteArray, off: Int = 0, len: Int = data.size - off): ByteArray {
        val h = Hmac(key)
        h.update(data, off, len)
        return h.finish()
    }

    fun rc4(key: ByteArray, data: ByteArray, off: Int, len: Int): ByteArray {
        val s = IntArray(256) { it }
        var j = 0
        for (i in 0 until 256) {
            // The key repeats through i % key.size, so an empty key throws ArithmeticException
            // here.
            j = (j + s[i] + (key[i % key.size].toInt() and 0xFF)) and 0xFF
            s[i] = s[j].also { s[j] = s[i] }
        }
        var i = 0
        j = 0
        // Output is data[off, off+len) XORed with the keystream, so the same call both encrypts
        // and decrypts.
        return ByteArray(len) { n ->
            i = (i + 1) and 0xFF
            j = (j + s[i]) and 0xFF
            s[i] = s[j].also { s[j] = s[i] }
            (data[off + n].toInt() xor s[(s[i] + s[j]) and 0xFF]).toByte()
        }
    }

    fun compress(h: IntArray, block: ByteArray, off: Int = 0): IntArray {
        val w = IntArray(80)
        for (t in 0 until 16) {
            val p = off + t * 4
            // Reads each word big-endian, since infix and and shl share precedence and group left
            // to right.
            w[t] = (block[p].toInt() and 0xFF shl 24) or (block[p + 1].toInt() and 0xFF shl 16) or
                (block[p + 2].toInt() and 0xFF shl 8) or (block[p + 3].toInt() and 0xFF)
        }
        for (t in 16 until 80) w[t] = (w[t - 3] xor w[t - 8] xor w[t - 14] xor w[t - 16]).rotateLeft(1)
        var a = h[0]
        var b = h[1]
        var c = h[2]
        var d = h[3]
        var e = h[4]
        for (t in 0 until 80) {
            val f: Int
            val k: Int
            when {
                t < 20 -> {
                    f = (b and c) or (b.inv() and d)
                    k = 0x5A827999
                }

                t < 40 -> {
                    f = b xor c xor d
                    k = 0x6ED9EBA1
                }

                t < 60 -> {
                    f = (b and c) or (b and d) or (c and d)
                    k = 0x8F1BBCDC.toInt()
                }

                else -> {
                    f = b xor c xor d
                    k = 0xCA62C1D6.toInt()
                }
            }
            val tmp = a.rotateLeft(5) + f + e + k + w[t]
            e = d
            d = c
            c = b.rotateLeft(30)
            b = a
            a = tmp
        }
        // Returns a new array and leaves h untouched, so SHA1_IV and stored midstates can be
        // reused.
        return intArrayOf(h[0] + a, h[1] + b, h[2] + c, h[3] + d, h[4] + e)
    }

    // Finishes SHA-1 from a midstate that has already absorbed one 64-byte block.
    fun sha1From(mid: IntArray, msg: ByteArray): ByteArray {
        // The length counts the 64 bytes already in mid. A 20-byte msg gives padLen (20+9+63) and
        // not 63 = 64, so one block, with a bit length of 84*8 = 672.
        val total = msg.size + 64L
        val padLen = (msg.size + 9 + 63) and 63.inv()
        val padded = ByteArray(padLen)
        msg.copyInto(padded)
        padded[msg.size] = 0x80.toByte()
        val bits = total * 8
        for (i in 0 until 8) padded[padLen - 1 - i] = (bits ushr (8 * i)).toByte()
        var h = mid
        var o = 0
        while (o < padded.size) {
            h = compress(h, padded, o)
            o += 64
        }
        // The result is written out big-endian, as a 20-byte digest.
        return ByteArray(20) { (h[it / 4] ushr (24 - (it % 4) * 8)).toByte() }
    }

    /** HMAC-SHA1 of msg from precomputed inner and outer pad midstates */
    fun hmacMid(inner: IntArray, outer: IntArray, msg: ByteArray): ByteArray = sha1From(outer, sha1From(inner, msg))

    /**
     * Unlike pad, this does not hash long keys: len must be at most 64, and bytes past len count
     * as zero.
     */
    fun innerMid(key: ByteArray, off: Int, len: Int): IntArray =
        compress(SHA1_IV, ByteArray(64) { ((if (it < len) key[off + it].toInt() else 0) xor 0x36).toByte() })
}
