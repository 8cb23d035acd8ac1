package com.renrivio.haku_x.ui

import android.net.Uri

/** Nav routes. Text arguments are URI-encoded. */
object Routes {
    /**
     * Encoding keeps an ampersand or question mark in a key or title from splitting the query
     * string.
     */
    fun game(key: String, title: String) =
        "game?key=${Uri.encode(key)}&title=${Uri.encode(title)}"

    fun mods(key: String, title: String) =
        "mods?key=${Uri.encode(key)}&title=${Uri.encode(title)}"

    // Controller mapping screen, routed by the controller id.
    fun mapping(id: Int) = "mapping/$id"
}
