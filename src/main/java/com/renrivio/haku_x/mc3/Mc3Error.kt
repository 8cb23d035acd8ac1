/*
 * Holds an error message with the flags offerFolderPick and playAfterPick.
 */
package com.renrivio.haku_x.mc3

class Mc3Error(
    val message: String,
    val offerFolderPick: Boolean,
    val playAfterPick: Boolean,
)
