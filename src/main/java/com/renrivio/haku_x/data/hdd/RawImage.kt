/*
 * Reads a raw disk image directly from the file channel, and the image size is the file size.
 */
package com.renrivio.haku_x.data.hdd

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

class RawImage @Throws(IOException::class) constructor(private val ch: FileChannel) : DiskImage {
    override val size = ch.size()
    override val format = "raw"
    override fun read(offset: Long, buf: ByteArray, len: Int) {
        val b = ByteBuffer.wrap(buf, 0, len)
        var o = offset
        while (b.hasRemaining()) {
            val n = ch.read(b, o)
            // Bytes past the end of the file read as zeros.
            if (n <= 0) { while (b.hasRemaining()) b.put(0) } else o += n
        }
    }

    companion object
}
