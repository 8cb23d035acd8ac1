/*
 * Checks Backup: write zips the native folder's hard-disk data and optionally save states, info
 * reads an archive's kind, and restore puts a backup's contents back. Files are written with a
 * fixed modification time so the round trip can show timestamps are restored. restore refuses an
 * archive made by SaveArchive.
 */
package com.renrivio.haku_x.data.hdd

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The native folder that HddStore keeps its data in; every file here is written under it.
     */
    private val native = HddStore(RuntimeEnvironment.getApplication()).native
    /**
     * A fixed modification time, checked again after the restore.
     */
    private val time = 1_100_000_000_000L

    private fun put(path: String, text: String) =
        File(native, path).apply { parentFile!!.mkdirs(); writeText(text); setLastModified(time) }

    @Test
    fun fullBackupRoundTrip() {
        val save = put("hdd/Partition1/UDATA/4d530064/save1/data.bin", "save")
        put("hdd/raw-partition0.bin", "head")
        val cache = put("hdd/Partition3/cache.bin", "cache")
        val state = put("states/4D530064.1/slot1.hxs", "state")
        val zip = tmp.newFile("backup.zip")
        // States are included and caches left out, so the three files are the save,
        // raw-partition0.bin and the state; cache.bin stays out.
        val made = zip.outputStream().use { Backup.write(it, native, states = true, caches = false) { _, _, _ -> } }
        assertEquals(3, made.files)
        assertEquals("backup", zip.inputStream().use { Backup.info(it) }!!.kind)

        // Afterwards the save changes, another appears, the cache is rebuilt and the states go.
        put("hdd/Partition1/UDATA/4d530064/save1/data.bin", "changed")
        val later = put("hdd/Partition1/UDATA/4d530064/save2/new.bin", "new")
        put("hdd/Partition3/cache.bin", "newer cache")
        // All save states are deleted before the restore.
        File(native, "states").deleteRecursively()

        // restore takes the archive's length alongside its stream.
        val back = zip.inputStream().use { Backup.restore(it, zip.length(), native) { _, _, _ -> } }

        assertEquals(3, back.files)
        assertEquals("save", save.readText())
        // The restored save gets its archived modification time back, not the time of the restore.
        assertEquals(time, save.lastModified())
        // The save created after the backup is removed, not merged with the restored data.
        assertFalse(later.exists())
        // the backup left the caches out, so the current ones stay
        assertEquals("newer cache", cache.readText())
        // The deleted state comes back because the backup included states.
        assertEquals("state", state.readText())
        // No ".restore" folder is left behind once the restore finishes.
        assertFalse(File(native, ".restore").exists())
    }

    @Test
    fun aSaveArchiveIsNotRestored() {
        val save = put("hdd/Partition1/UDATA/4d530064/save1/data.bin", "save")
        val zip = tmp.newFile("saves.zip")
        // A save-only archive of the title folder, given no explicit save list.
        zip.outputStream().use { SaveArchive.write(it, listOf(SaveArchive.Pick(save.parentFile!!.parentFile!!, null))) }

        // restore rejects a save archive with an IOException instead of treating it as a full
        // backup.
        assertThrows(IOException::class.java) {
            zip.inputStream().use { Backup.restore(it, zip.length(), native) { _, _, _ -> } }
        }
        // The failed restore leaves the existing save as it was.
        assertEquals("save", save.readText())
    }
}
