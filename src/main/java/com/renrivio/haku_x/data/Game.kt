package com.renrivio.haku_x.data

import android.net.Uri

/**
 * Two copies of the same file at different URIs count as different games in the disc cache.
 */
data class Game(
    val title: String,
    val uri: Uri,
    val relativePath: String,
    val sizeBytes: Long,
    /** The folder it was found under. */
    val folder: Uri,
)
