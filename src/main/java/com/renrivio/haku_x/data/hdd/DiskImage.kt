package com.renrivio.haku_x.data.hdd

import java.io.IOException

/** A hard disk image read by byte offset, whatever its container (raw or qcow2). */
interface DiskImage {
    /** The guest disk's size in bytes. */
    val size: Long

    /** The container's name, e.g. "raw" or "qcow2". */
    val format: String

    @Throws(IOException::class)
    fun read(offset: Long, buf: ByteArray, len: Int)

    /** Fills the whole of [buf] from [offset]. */
    @Throws(IOException::class)
    fun read(offset: Long, buf: ByteArray) = read(offset, buf, buf.size)
}
