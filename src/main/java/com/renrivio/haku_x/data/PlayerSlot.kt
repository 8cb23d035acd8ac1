package com.renrivio.haku_x.data

/** One player slot: its mode, key and name. */
data class PlayerSlot(
    val mode: String = "auto",
    val key: String = "",
    val name: String = "",
) {
    /**
     * Lets extension functions be declared on PlayerSlot.Companion.
     */
    companion object
}
