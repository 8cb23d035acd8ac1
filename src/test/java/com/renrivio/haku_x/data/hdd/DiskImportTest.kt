/*
 * Checks DiskImport, which opens an Xbox hard-disk image (raw or qcow2, from a file or a document
 * URI), runs the import into HddStore's partition folders, and re-signs saves when console files
 * are present. Each image is built with TestDisk: an E: data volume with a title, its save and
 * title data, and an X: cache volume. open runs its block on the opened image and returns the
 * block's result; run reports progress per file and signals through status when re-signing starts.
 */
package com.renrivio.haku_x.data.hdd

import com.renrivio.haku_x.testing.TestDisk
import com.renrivio.haku_x.testing.TestDisk.Companion.dir
import com.renrivio.haku_x.testing.TestDisk.Companion.file
import com.renrivio.haku_x.testing.TestDocs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.time.LocalDateTime
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class DiskImportTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val root = HddStore(context).root
    /**
     * Two timestamps so the save folder's time (t2) can be told apart from the title's (t1).
     */
    private val t1 = LocalDateTime.of(2004, 3, 7, 21, 15, 42)
    private val t2 = LocalDateTime.of(2011, 12, 31, 8, 0, 0)
    /**
     * 40,000 bytes with a repeating pattern, so a misplaced cluster would change the content.
     */
    private val big = ByteArray(40_000) { (it * 7).toByte() }

    // A console's E: with a title, its save (one file spans three clusters), title data and a name
    // no folder can hold; X: is a cache partition with a 16-bit FAT.
    private fun disk() = TestDisk().apply {
        volume(TestDisk.E, true, 1253376,
            dir("UDATA", t1,
                dir("4d530064", t1,
                    file("TitleMeta.xbx", "\uFEFFTitleName=Halo\r\n".toByteArray(Charsets.UTF_16LE), t1),
                    dir("save1", t2, file("SaveMeta.xbx", byteArrayOf(1, 2), t2), file("data.bin", big, t2)))),
            dir("TDATA", t1, dir("4d530064", t1, file("x.dat", byteArrayOf(9), t1))),
            file("a/b", byteArrayOf(5), t1))
        volume(TestDisk.X, false, 98304, file("cache.bin", byteArrayOf(3, 3), t1))
    }

    /**
     * Converts a disk time, read as UTC, to epoch milliseconds for comparison with lastModified.
     */
    private fun ms(t: LocalDateTime) = t.toEpochSecond(ZoneOffset.UTC) * 1000

    /**
     * Shared by the raw and qcow2 tests, which must end in the same state: E: lands in Partition1
     * and X: in Partition3.
     */
    private fun assertImported() {
        val save = File(root, "Partition1/UDATA/4d530064/save1")
        assertTrue(big.contentEquals(File(save, "data.bin").readBytes()))
        assertEquals(ms(t2), File(save, "data.bin").lastModified())
        // The save folder itself also gets the disk's time (t2), not only its files.
        assertEquals(ms(t2), save.lastModified())
        assertEquals(listOf<Byte>(9), File(root, "Partition1/TDATA/4d530064/x.dat").readBytes().toList())
        assertEquals("Halo", HddStore(context).saves().single().name)
        assertEquals(2, File(root, "Partition3/cache.bin").length())
        // raw-partition3.bin is written at 0x80000 (524,288) bytes.
        assertEquals(0x80000L, File(root, "raw-partition3.bin").length())
    }

    @Test
    fun rawImageIsImportedIntoPartition1() {
        // A file already in Partition1 that is not on the disk; the import replaces the
        // partition's contents, so it must disappear.
        val stale = File(root, "Partition1/old.txt").apply { parentFile!!.mkdirs(); writeText("old") }
        val image = disk().raw(tmp.newFile("hdd.img"))
        val seen = ArrayList<String>()

        // Opening the image a second time just to count; the disk holds one title with one save,
        // and the count comes back as 1 to 1.
        val counts = DiskImport.open(context, image, null) { XboxHdd.saves(it) }
        val outcome = DiskImport.open(context, image, null) {
            assertEquals("raw", it.format)
            // No console files are set, so the resigner is null and status must never be called.
            DiskImport.run(context, it, ConsoleFiles(context).resigner(),
                progress = { _, _, what -> seen += what },
                status = { fail("no console files, so no re-signing") })
        }

        assertEquals(1 to 1, counts)
        assertImported()
        assertFalse(stale.exists())
        // Five files are imported: TitleMeta.xbx, SaveMeta.xbx, data.bin, x.dat and cache.bin;
        // "a/b" is not counted.
        assertEquals(5, outcome.result.files)
        // A skipped entry is named by volume letter and backslash path, with the raw name appended
        // as it stands.
        assertEquals(listOf("E:\\a/b"), outcome.result.skipped)
        assertTrue("E:\\UDATA\\4d530064\\save1\\data.bin" in seen)
        assertNull(outcome.resign)
    }

    @Test
    fun qcow2DocumentIsReadLikeTheRawImage() {
        val tree = TestDocs.serve(tmp.newFolder("docs"))
        // The qcow2 image is written into the folder that the served tree exposes.
        disk().qcow2(File(TestDocs.root, "hdd.qcow2"))
        val console = ConsoleFiles(context)
        // Each kind gets a dump of its smallest accepted size, which makes the console files ready
        // and yields a resigner.
        for (k in ConsoleFiles.Kind.entries) console.set(k, ByteArray(k.sizes.min()).inputStream())
        var resigning = false

        // No file is given; the image is read through its document URI instead.
        val outcome = DiskImport.open(context, null, TestDocs.doc(tree, "hdd.qcow2")) {
            assertEquals("qcow2", it.format)
            DiskImport.run(context, it, console.resigner(), progress = { _, _, _ -> }, status = { resigning = true })
        }

        assertImported()
        assertTrue(resigning)
        // The save is reported as unsigned by title and save folder.
        assertEquals(listOf("4d530064\\save1"), outcome.resign!!.unsigned)
    }

    @Test
    fun imagesThatCannotBeImportedThrow() {
        // Expects the import to throw an IOException whose message contains `why`; reaching fail
        // means the image was accepted.
        fun refused(f: File, why: String) = try {
            DiskImport.open(context, f, null) { DiskImport.run(context, it, null, { _, _, _ -> }, {}) }
            fail("imported $f")
        } catch (e: IOException) {
            assertTrue(e.message, why in e.message!!)
        }
        // zstd clusters can't be inflated: such a qcow2 is refused, not read as raw
        refused(disk().qcow2(tmp.newFile("zstd.qcow2"), incompatible = 0b1000), "zstd")
        // A disk with no volumes has no FATX data partition to import.
        refused(TestDisk().raw(tmp.newFile("blank.img")), "no FATX data partition")
        // An image cut to half the disk size is refused as not an Xbox hard-disk image.
        refused(disk().raw(tmp.newFile("small.img"), TestDisk.SIZE / 2), "not an Xbox hard disk image")
    }
}
