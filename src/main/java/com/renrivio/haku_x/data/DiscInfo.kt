package com.renrivio.haku_x.data

import java.io.File

/**
 * What we read off a disc: title, plus the title ID / version / region block.
 */
data class DiscInfo(
    val title: String?,
    val titleId: Long,
    val version: Long,
    val regions: Int,
    /** 0 when the disc is not a full dump. */
    val partition: Long,
    val icon: File?,
) {
    /**
     * Zero-padded to eight upper-case hex digits, so 0x1234 reads "00001234"; the cache stores the
     * ID in this form.
     */
    val titleIdText: String get() = "%08X".format(titleId)

    /** The title ID and version together. */
    val release: Pair<Long, Long> get() = titleId to version

    /**
     * A partition offset of zero is what marks a disc as not a full dump.
     */
    val isFullDump: Boolean get() = partition != 0L

    companion object
}
