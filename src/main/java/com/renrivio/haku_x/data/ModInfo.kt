/*
 * Holds one mod's metadata, its patch lines paired with their xbe, and a refresh value.
 */
package com.renrivio.haku_x.data

data class ModInfo(
    val id: String,
    val name: String,
    val description: String,
    val author: String,
    val patches: List<Pair<String, String>>, // (xbe, patch line)
    val refresh: Int,
)
