/*
 * Turns a texture buffer tagged XPR0 into an Android bitmap. decode reads header words at fixed
 * offsets and works out the size, row pitch and format, then passes the pixel data to plain for
 * uncompressed 16- or 32-bit pixels, linear or swizzled, or to dxt for 4×4 compressed blocks. Both
 * return ARGB ints in row-major order, or null when the data would run past the buffer's capacity,
 * and decode passes that null on. All reads use absolute indexes in the buffer's own byte order,
 * so the buffer's position is left as it was.
 */
package com.renrivio.haku_x.data

import android.graphics.Bitmap
import java.nio.ByteBuffer

object XprImage {
    private const val XPR0 = 0x30525058

    /** Decodes the texture in an XPR0 buffer to a bitmap, or null if unsupported. */
    fun decode(b: ByteBuffer): Bitmap? {
        // The header words read below reach up to offset 28, so at least 32 bytes are needed.
        if (b.capacity() < 32 || b.getInt(0) != XPR0) return null
        val dataOffset = b.getInt(8) + b.getInt(16)
        val flags = b.getInt(24)
        val sizeWord = b.getInt(28)

        val width: Int
        val height: Int
        val pitch: Int
        // A nonzero size word gives explicit 12-bit dimensions plus one, so a field of 0xFF means
        // 256. A zero word falls back to power-of-two sizes from the flags, and pitch 0 makes
        // plain pack rows tightly.
        if (sizeWord != 0) {
            width = (sizeWord and 0xFFF) + 1
            height = ((sizeWord ushr 12) and 0xFFF) + 1
            // Pitch is stored in units of 64 bytes.
            pitch = (((sizeWord ushr 24) and 0xFF) + 1) * 64
        } else {
            width = 1 shl ((flags ushr 20) and 0xF)
            height = 1 shl ((flags ushr 24) and 0xF)
            pitch = 0
        }

        // Size-word dimensions can reach 4096 and flag exponents can give up to 32768, so this
        // caps the allocation.
        if (width !in 1..1024 || height !in 1..1024) return null
        if (dataOffset !in 0 until b.capacity()) return null

        // Bits 8–15 of the flags pick the decoder. The boolean passed to plain marks swizzled
        // data, and the lambda widens each raw value to ARGB.
        val pix = when ((flags ushr 8) and 0xFF) {
            0x12 -> plain(b, dataOffset, width, height, 4, false, pitch) { it }
            0x06 -> plain(b, dataOffset, width, height, 4, true, pitch) { it }
            // OR-ing in full alpha ignores the stored top byte and makes every pixel opaque.
            0x07 -> plain(b, dataOffset, width, height, 4, true, pitch) { 0xFF000000.toInt() or it }
            0x1E -> plain(b, dataOffset, width, height, 4, false, pitch) { 0xFF000000.toInt() or it }
            // Setting bit 15 forces argb1555 to produce alpha 255.
            0x1C -> plain(b, dataOffset, width, height, 2, false, pitch) { argb1555(0x8000 or it) }
            0x02 -> plain(b, dataOffset, width, height, 2, true, pitch) { argb1555(it) }
            0x10 -> plain(b, dataOffset, width, height, 2, false, pitch) { argb1555(it) }
            0x03 -> plain(b, dataOffset, width, height, 2, true, pitch) { argb1555(0x8000 or it) }
            0x11 -> plain(b, dataOffset, width, height, 2, false, pitch) { rgb565(it) }
            0x05 -> plain(b, dataOffset, width, height, 2, true, pitch) { rgb565(it) }
            0x1D -> plain(b, dataOffset, width, height, 2, false, pitch) { argb4444(it) }
            0x04 -> plain(b, dataOffset, width, height, 2, true, pitch) { argb4444(it) }
            0x0C -> dxt(b, dataOffset, width, height, 1)
            0x0E -> dxt(b, dataOffset, width, height, 3)
            0x0F -> dxt(b, dataOffset, width, height, 5)
            else -> null
        } ?: return null
        return Bitmap.createBitmap(pix, width, height, Bitmap.Config.ARGB_8888)
    }

    /** Decodes DXT1/3/5 compressed blocks; kind selects the variant. */
    fun dxt(
        buf: ByteBuffer,
        start: Int,
        width: Int,
        height: Int,
        kind: Int,
    ): IntArray? {
        val block = if (kind == 1) 8 else 16
        val bw = (width + 3) / 4
        val bh = (height + 3) / 4
        // The size is computed in Long so a large block count cannot overflow the check.
        if (start + bw.toLong() * bh * block > buf.capacity()) return null
        val out = IntArray(width * height)
        val abits = IntArray(16)
        val col = IntArray(4)
        var o = start
        for (by in 0 until bh) {
            for (bx in 0 until bw) {
                when (kind) {
                    3 -> {
                        val a = buf.getLong(o)
                        // Each 4-bit alpha times 17 spans 0–255, for example 0xA gives 170.
                        for (i in 0 until 16) abits[i] = ((a ushr (i * 4)) and 0xF).toInt() * 17
                        o += 8
                    }
                    5 -> {
                        val a0 = buf.get(o).toInt() and 0xFF
                        val a1 = buf.get(o + 1).toInt() and 0xFF
                        var a = 0L
                        // The six bytes hold sixteen 3-bit alpha selectors, read least significant
                        // byte first.
                        for (i in 0 until 6) a = a or ((buf.get(o + 2 + i).toLong() and 0xFF) shl (i * 8))
                        for (i in 0 until 16) {
                            val s = ((a ushr (i * 3)) and 7).toInt()
                            abits[i] = when {
                                s == 0 -> a0
                                s == 1 -> a1
                                // With a0 > a1, selectors 2–7 interpolate in sevenths, so s=2
                                // gives (6·a0 + a1)/7.
                                a0 > a1 -> ((8 - s) * a0 + (s - 1) * a1) / 7
                                s == 6 -> 0
                                s == 7 -> 255
                                else -> ((6 - s) * a0 + (s - 1) * a1) / 5
                            }
                        }
                        o += 8
                    }
                    else -> abits.fill(255)
                }
                val c0 = buf.getShort(o).toInt() and 0xFFFF
                val c1 = buf.getShort(o + 2).toInt() and 0xFFFF
                val sel = buf.getInt(o + 4)
                o += 8

                col[0] = rgb565(c0)
                col[1] = rgb565(c1)
                // DXT3 and DXT5 always use four colours. DXT1 uses them only when c0 > c1 and
                // otherwise uses three colours plus a transparent index.
                val four = kind != 1 || c0 > c1
                // Four-colour mode gives (2·c0 + c1)/3, and three-colour mode gives the midpoint
                // (c0 + c1)/2.
                col[2] = mix(col[0], col[1], if (four) 2 else 1, 1, if (four) 3 else 2)
                col[3] = if (four) mix(col[0], col[1], 1, 2, 3) else 0

                for (i in 0 until 16) {
                    val x = bx * 4 + (i and 3)
                    val y = by * 4 + (i shr 2)
                    // Edge blocks can hang past the image. With width 6, bw is 2, so columns 6 and
                    // 7 are skipped.
                    if (x < width && y < height) {
                        val s = (sel ushr (i * 2)) and 3
                        val a = if (!four && s == 3) 0 else abits[i]
                        // Only the RGB of the palette is kept, because alpha always comes from
                        // abits or the transparent case.
                        out[y * width + x] = (a shl 24) or (col[s] and 0xFFFFFF)
                    }
                }
            }
        }
        return out
    }

    /**
     * Reads width×height pixels of bytes each, starting at start, and maps each raw value through
     * conv.
     */
    fun plain(
        buf: ByteBuffer,
        start: Int,
        width: Int,
        height: Int,
        bytes: Int,
        swizzled: Boolean,
        pitch: Int,
        conv: (Int) -> Int,
    ): IntArray? {
        // Swizzled data has no row padding, and linear data uses pitch when one is given.
        val rowBytes = if (swizzled || pitch <= 0) width * bytes else pitch
        // The last row needs only width·bytes, not a full pitch. For example, width 100 with
        // 4-byte pixels and pitch 448 over 10 rows needs 448·9 + 400 bytes.
        if (start + rowBytes.toLong() * (height - 1) + width * bytes > buf.capacity()) return null
        val order = if (swizzled) swizzleOrder(width, height) else null
        return IntArray(width * height) { p ->
            val off = if (order != null) start + order[p] * bytes
                else start + (p / width) * rowBytes + (p % width) * bytes
            // Two-byte values are masked to unsigned 16 bits before conversion.
            conv(if (bytes == 4) buf.getInt(off) else buf.getShort(off).toInt() and 0xFFFF)
        }
    }

    /** Swizzled layout: pixels are ordered by interleaved Morton code of (x, y). */
    fun swizzleOrder(width: Int, height: Int): IntArray {
        var mx = 0
        var my = 0
        var mask = 1
        var n = 1
        // Bits go to x and y alternately until a dimension is covered, then the rest go to the
        // other. For 4×2 this gives mx=0b101 and my=0b010.
        while (n < width || n < height) {
            if (n < width) {
                mx = mx or mask
                mask = mask shl 1
            }
            if (n < height) {
                my = my or mask
                mask = mask shl 1
            }
            n = n shl 1
        }
        val xs = IntArray(width) { deposit(it, mx) }
        val ys = IntArray(height) { deposit(it, my) }
        // Maps each row-major index to its pixel offset in the swizzled data. For 4×2, pixel (3,1)
        // maps to 5|2 = 7.
        return IntArray(width * height) { p -> ys[p / width] or xs[p % width] }
    }

    /**
     * Spreads the low bits of value, lowest first, over the set bits of mask, so deposit(3, 0b101)
     * gives 0b101.
     */
    fun deposit(value: Int, mask: Int): Int {
        var m = mask
        var bits = value
        var result = 0
        while (m != 0) {
            // m and -m isolates the lowest set bit, and m and (m-1) below clears it.
            val bit = m and -m
            if (bits and 1 != 0) result = result or bit
            bits = bits ushr 1
            m = m and (m - 1)
        }
        return result
    }

    fun rgb565(c: Int): Int {
        val r = (c ushr 11) and 0x1F
        val g = (c ushr 5) and 0x3F
        val b = c and 0x1F
        // Each channel is widened by copying its top bits into the low bits, so 5-bit 31 becomes
        // 248|7 = 255 and 0 stays 0.
        return (0xFF shl 24) or
            (((r shl 3) or (r shr 2)) shl 16) or
            (((g shl 2) or (g shr 4)) shl 8) or
            ((b shl 3) or (b shr 2))
    }

    fun argb1555(c: Int): Int {
        // A single alpha bit gives either fully opaque or fully transparent.
        val a = if (c and 0x8000 != 0) 255 else 0
        val r = (c ushr 10) and 0x1F
        val g = (c ushr 5) and 0x1F
        val b = c and 0x1F
        return (a shl 24) or
            (((r shl 3) or (r shr 2)) shl 16) or
            (((g shl 3) or (g shr 2)) shl 8) or
            ((b shl 3) or (b shr 2))
    }

    fun argb4444(c: Int): Int {
        val a = ((c ushr 12) and 0xF) * 17
        val r = ((c ushr 8) and 0xF) * 17
        val g = ((c ushr 4) and 0xF) * 17
        val b = (c and 0xF) * 17
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }

    /**
     * Returns the per-channel weighted average with alpha set to 255. For example, channels 255
     * and 0 with weights 2, 1 and div 3 give 170.
     */
    fun mix(c0: Int, c1: Int, w0: Int, w1: Int, div: Int): Int {
        var result = 0xFF000000.toInt()
        for (shift in intArrayOf(16, 8, 0)) {
            val a = (c0 ushr shift) and 0xFF
            val b = (c1 ushr shift) and 0xFF
            result = result or (((a * w0 + b * w1) / div) shl shift)
        }
        return result
    }
}
