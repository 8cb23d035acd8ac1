/*
 * Sorts files by their bare name in ascending, case-sensitive order, ignoring parent paths.
 */
package com.renrivio.haku_x.data

import java.io.File

class SessionFilesByName : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(a.name, b.name)
}
