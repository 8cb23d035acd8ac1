package com.renrivio.haku_x.ui.library

import com.renrivio.haku_x.data.Game

/**
 * A full dump being turned into an XISO named [output]: asked, running ([done] of [total] bytes),
 * then finished with the original moved or not, or failed with [error].
 */
data class Conversion(
    val game: Game,
    val phase: Phase,
    val output: String,
    val done: Long = 0,
    val total: Long = 0,
    val originalMoved: Boolean = false,
    val error: String? = null,
) {
    enum class Phase { CONFIRM, RUNNING, DONE, FAILED }
}
