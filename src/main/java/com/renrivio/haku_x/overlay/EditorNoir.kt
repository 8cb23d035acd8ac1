package com.renrivio.haku_x.overlay

/** The overlay editor's noir palette (ARGB), amber on near-black like the in-game menu. */
object EditorNoir {
    const val AMBER = 0xFFE0A030.toInt()
    const val AMBER_SOFT = 0xFFF0C878.toInt()
    const val PANEL = 0xE614110C.toInt()
    const val PANEL_FOLDED = 0xCC14110C.toInt()
    const val BONE = 0xFFE8DCC8.toInt()

    /** Keeps the colour's RGB and sets its alpha to [alpha] (0..255). */
    fun withAlpha(color: Int, alpha: Int): Int = (alpha shl 24) or (color and 0x00FFFFFF)
}
