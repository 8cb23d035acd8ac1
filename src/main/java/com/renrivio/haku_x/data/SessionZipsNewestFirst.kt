/*
 * Compares b to a, so names that sort later come first.
 */
package com.renrivio.haku_x.data

import java.io.File

class SessionZipsNewestFirst : Comparator<File> {
    override fun compare(a: File, b: File): Int =
        compareValues(b.name, a.name)
}
