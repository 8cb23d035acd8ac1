// Stand-in for the Xbox save re-signer. Re-signing a save for this console needs key derivations
// and a signature layout that appear nowhere in the code and that no package provides, so this
// stand-in signs nothing: it finds the saves and reports each one as not signed.
package com.renrivio.haku_x.data.hdd

import java.io.File

class SaveResigner {

    /** [unsigned] names saves as `TITLE\save`; [noKey] holds title ids no key was found for. */
    class Report(val resigned: Int, val unsigned: List<String>, val noKey: List<String>)

    /** Re-signs the saves under UDATA of the E: root [e]. */
    fun resign(e: File): Report {
        val udata = e.listFiles()?.firstOrNull { it.isDirectory && it.name.equals("UDATA", true) }
        val saves = udata?.listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }.flatMap { t ->
            t.listFiles().orEmpty().filter { it.isDirectory }.sortedBy { it.name }.map { "${t.name}\\${it.name}" }
        }
        return Report(0, saves, emptyList())
    }
}
