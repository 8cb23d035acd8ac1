/*
 * Checks ConsoleFiles, which stores the MCPX, BIOS and EEPROM dumps, checks each by size and
 * reports a status per kind plus overall readiness. set reads a stream and throws on a bad size,
 * while adopt takes a file and returns false instead. A resigner is only available once every kind
 * is valid, and status judges the files on disk each time it is read.
 */
package com.renrivio.haku_x.data.hdd

import com.renrivio.haku_x.data.hdd.ConsoleFiles.Kind
import com.renrivio.haku_x.data.hdd.ConsoleFiles.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class ConsoleFilesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()

    /**
     * A temporary file of the given size, every byte 7.
     */
    private fun dump(size: Int) = tmp.newFile().apply { writeBytes(ByteArray(size) { 7 }) }

    @Test
    fun consoleFilesAreSetCheckedAndReady() {
        val files = ConsoleFiles(context)
        // 512 bytes is an accepted MCPX size.
        files.set(Kind.MCPX, ByteArray(512).inputStream())
        // A 1 MiB BIOS dump is taken from a file; adopt returns true on success.
        assertTrue(files.adopt(Kind.BIOS, dump(1024 * 1024)))
        assertEquals(State.UNSET, files.status()[Kind.EEPROM])
        assertFalse(files.status().ready)
        // With the EEPROM still unset, no resigner is available.
        assertNull(files.resigner())

        // a dump of the wrong size is refused and changes nothing
        assertThrows(IOException::class.java) { files.set(Kind.EEPROM, ByteArray(300).inputStream()) }
        // adopt reports a wrong size by returning false, and the stored MCPX stays.
        assertFalse(files.adopt(Kind.MCPX, dump(100)))
        assertEquals(State.UNSET, files.status()[Kind.EEPROM])
        assertEquals(State.SET, files.status()[Kind.MCPX])

        // 256 bytes is an accepted EEPROM size, and with all three set the files are ready.
        files.set(Kind.EEPROM, ByteArray(256).inputStream())
        assertTrue(files.status().ready)
        assertNotNull(files.resigner())

        // a file put there by other means is judged as it stands
        File(context.filesDir, "native/flash.bin").writeBytes(ByteArray(1000))
        assertEquals(State.BAD, files.status()[Kind.BIOS])
        assertFalse(files.status().ready)
    }
}
