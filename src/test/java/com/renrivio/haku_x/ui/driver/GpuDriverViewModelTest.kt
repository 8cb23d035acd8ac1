/*
 * Tests the GPU driver flow under Robolectric. DriverDocs writes zip packages into a temporary
 * folder and serves them as document Uris through TestDocs. Its until helper pumps the main looper
 * so view-model work has finished before anything is asserted. The tests add, use and delete a
 * driver through GpuDriverViewModel, give broken packages straight to GpuDriverHelper.addDriver,
 * and delete an active driver's package to check orphan handling. Helper state carries from step
 * to step inside each test, so the steps must run in the order written.
 */
package com.renrivio.haku_x.ui.driver

import android.net.Uri
import android.os.Looper
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.GpuDriverHelper.AddError
import com.renrivio.haku_x.testing.TestDocs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Driver packages written by the tests, served as documents. */
class DriverDocs(folder: File) {
    private val tree = TestDocs.serve(folder)
    private val root = folder

    /** A zip named [file] holding [meta] as meta.json (when given) and, with [lib], a small fake library. */
    fun zip(file: String, meta: String?, lib: Boolean = true): Uri {
        ZipOutputStream(File(root, file).outputStream()).use { z ->
            meta?.let { z.putNextEntry(ZipEntry("meta.json")); z.write(it.toByteArray()) }
            // The fake library is just the four ELF magic bytes.
            if (lib) { z.putNextEntry(ZipEntry("libvulkan_test.so")); z.write(byteArrayOf(0x7f, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte())) }
        }
        return doc(file)
    }

    fun doc(file: String): Uri = TestDocs.doc(tree, file)

    companion object {
        // The name is put into the JSON unescaped, so it must not contain quotes or backslashes.
        fun meta(name: String, minApi: Int = 28) =
            """{"name":"$name","author":"Mesa","driverVersion":"24.1","minApi":$minApi,"libraryName":"libvulkan_test.so"}"""

        /** Runs the main looper until [done] holds (the view model's work hops to IO and back). */
        fun until(done: () -> Boolean) {
            // 500 rounds with a 10 ms sleep each give the IO work about five seconds before the
            // AssertionError.
            repeat(500) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(10)
            }
            throw AssertionError("timed out")
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class GpuDriverViewModelTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun addedDriverIsListedUsedAndDeleted() {
        val docs = DriverDocs(tmp.newFolder("docs"))
        val vm = GpuDriverViewModel(app)
        DriverDocs.until { !vm.state.value.loading }

        vm.add(docs.zip("turnip-24.zip", DriverDocs.meta("Turnip")))
        // Any notice at all marks the end of add, because none was set before it.
        DriverDocs.until { vm.notice.value != null }
        assertEquals("Added Turnip", vm.notice.value)
        val d = vm.state.value.drivers.single()
        assertEquals("24.1", d.driverVersion)
        assertNull(vm.state.value.inUse)

        vm.use(d)
        // The notice from add is still set, so this waits for the exact text that use posts.
        DriverDocs.until { vm.notice.value == "Now using Turnip" }
        assertEquals(d.path, vm.state.value.inUse)
        // The core is handed the unpacked library.
        assertEquals("libvulkan_test.so", GpuDriverHelper.getInstalledDriverLibrary())
        assertTrue(File(GpuDriverHelper.getDriverInstallDir(), "libvulkan_test.so").isFile)

        vm.delete(d)
        DriverDocs.until { vm.notice.value == "Deleted Turnip. Games now use the system driver." }
        assertEquals(emptyList<Any>(), vm.state.value.drivers)
        assertNull(vm.state.value.inUse)
        assertNull(GpuDriverHelper.getInstalledDriverLibrary())
    }

    @Test
    fun packagesThatAreNoDriverAreRefused() {
        val docs = DriverDocs(tmp.newFolder("docs"))
        fun add(uri: Uri) = GpuDriverHelper.addDriver(app, uri)

        assertEquals(AddError.NOT_A_DRIVER, add(docs.zip("plain.zip", null)).error)
        assertEquals(AddError.NO_LIBRARY, add(docs.zip("nolib.zip", DriverDocs.meta("A"), lib = false)).error)
        // A minApi of 99 is above the emulated API level, yet the result still carries the parsed
        // driver.
        val future = add(docs.zip("future.zip", DriverDocs.meta("B", minApi = 99)))
        assertEquals(AddError.API, future.error)
        assertEquals(99, future.driver?.minApi)
        // gone.zip is never written, so its Uri points at nothing.
        assertEquals(AddError.UNREADABLE, add(docs.doc("gone.zip")).error)
        assertEquals(emptyList<Any>(), GpuDriverHelper.getDrivers())
    }

    @Test
    fun driverInUseWhosePackageIsGoneIsReportedAndRemoved() {
        val docs = DriverDocs(tmp.newFolder("docs"))
        val d = GpuDriverHelper.addDriver(app, docs.zip("old.zip", DriverDocs.meta("Old"))).driver!!
        // Unpacking makes the driver active before its package file is deleted below.
        GpuDriverHelper.unpackDriver(GpuDriverHelper.getDrivers().single())
        File(d.path!!).delete()

        val vm = GpuDriverViewModel(app)
        DriverDocs.until { !vm.state.value.loading }
        assertEquals("Old", vm.state.value.orphan?.name)

        vm.deleteOrphan()
        DriverDocs.until { vm.notice.value != null }
        assertEquals("Deleted Old. Games now use the system driver.", vm.notice.value)
        assertNull(vm.state.value.orphan)
        assertNull(GpuDriverHelper.getActiveDriver())
    }
}
