/*
 * Holds an integer bit, a flag string and a label together.
 */
package com.renrivio.haku_x.ui.library

class Region(val bit: Int, val flag: String, val label: String)
