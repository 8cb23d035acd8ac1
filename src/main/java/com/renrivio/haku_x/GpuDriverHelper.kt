package com.renrivio.haku_x

import android.content.Context
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.os.Build
import androidx.documentfile.provider.DocumentFile
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.zip.ZipFile

/**
 * Custom Vulkan driver packages and what the device's GPU is.
 *
 * A package is a zip holding [META] (name, author, driverVersion, minApi, libraryName) and the
 * driver library it names. Added packages are kept as zips in `files/gpu_drivers`; the one in use
 * is unpacked into `files/gpu_driver`, the folder the core loads it from. No unpacked driver means
 * the system driver.
 */
object GpuDriverHelper {

    class DriverMetadata(
        val name: String?,
        val author: String?,
        val driverVersion: String?,
        val minApi: Int,
        val libraryName: String?,
        /** The package zip this driver comes from. */
        val path: String?,
    )

    enum class AddError { UNREADABLE, NOT_A_DRIVER, NO_LIBRARY, API, UNPACK }

    class AddResult(val driver: DriverMetadata?, val error: AddError?)

    private const val META = "meta.json"
    // Beside the unpacked driver: the file name of the package it was unpacked from.
    private const val SOURCE = ".package"

    private lateinit var packages: File
    private lateinit var installDir: File
    private var hookLibDir: String? = null

    fun init(context: Context) {
        val app = context.applicationContext ?: context
        packages = File(app.filesDir, "gpu_drivers").apply { mkdirs() }
        installDir = File(app.filesDir, "gpu_driver")
        // A hook library, where one ships, is one of the app's own native libraries.
        hookLibDir = app.applicationInfo.nativeLibraryDir
    }

    fun getDriverInstallDir(): String = installDir.path + "/"

    fun getHookLibDir(): String? = hookLibDir

    // ── Packages ─────────────────────────────────────────────────────────

    /** The added packages, by name. */
    fun getDrivers(): List<DriverMetadata> =
        packages.listFiles { f -> f.isFile && f.extension == "zip" }.orEmpty()
            .mapNotNull { f -> runCatching { ZipFile(f).use { read(it, f) } }.getOrNull() }
            .sortedWith(DriversByName())

    fun addDriver(context: Context, uri: Uri): AddResult {
        init(context)
        val temp = File(context.cacheDir, "driver-add.zip")
        try {
            val copied = runCatching {
                context.contentResolver.openInputStream(uri)!!.use { i -> temp.outputStream().use { i.copyTo(it) } }
            }
            if (copied.isFailure) return AddResult(null, AddError.UNREADABLE)
            // Kept under the document's own name, so a driver without a name is listed by it.
            val name = File(DocumentFile.fromSingleUri(context, uri)?.name.orEmpty()).nameWithoutExtension
            val dest = File(packages, name.replace(Regex("[^A-Za-z0-9._ -]"), "_").ifEmpty { "driver" } + ".zip")
            val zip = runCatching { ZipFile(temp) }.getOrNull() ?: return AddResult(null, AddError.NOT_A_DRIVER)
            zip.use {
                val driver = read(zip, dest) ?: return AddResult(null, AddError.NOT_A_DRIVER)
                val lib = driver.libraryName
                if (lib == null || zip.getEntry(lib) == null) return AddResult(driver, AddError.NO_LIBRARY)
                if (driver.minApi > Build.VERSION.SDK_INT) return AddResult(driver, AddError.API)
                // Every entry is read through once, so a damaged package is refused now rather than
                // when it is chosen.
                val buffer = ByteArray(64 * 1024)
                val whole = runCatching {
                    zip.entries().asSequence().forEach { e ->
                        zip.getInputStream(e).use { s -> while (s.read(buffer) >= 0) Unit }
                    }
                }
                if (whole.isFailure || !runCatching { temp.copyTo(dest, overwrite = true) }.isSuccess) {
                    return AddResult(driver, AddError.UNPACK)
                }
                return AddResult(driver, null)
            }
        } finally {
            temp.delete()
        }
    }

    /** Deletes [d]'s package; the system driver takes over when it was in use. Returns whether it was. */
    fun deleteInstalledDriver(d: DriverMetadata): Boolean {
        val path = d.path ?: return false
        val wasInUse = path == getCurrentDriver()
        if (wasInUse) selectSystemDriver()
        File(path).delete()
        return wasInUse
    }

    // ── The driver in use ────────────────────────────────────────────────

    /** Unpacks [d]'s package as the driver in use. */
    fun unpackDriver(d: DriverMetadata): Boolean {
        val path = d.path ?: return false
        selectSystemDriver()
        val ok = runCatching {
            installDir.mkdirs()
            ZipFile(path).use { zip ->
                zip.entries().asSequence().filterNot { it.isDirectory }.forEach { e ->
                    // Drivers are flat: each file lands in the install folder under its own name.
                    File(installDir, File(e.name).name).outputStream().use { out ->
                        zip.getInputStream(e).use { it.copyTo(out) }
                    }
                }
            }
            File(installDir, SOURCE).writeText(File(path).name)
        }.isSuccess
        // A half-unpacked driver would be loaded by the core: leave the system driver instead.
        if (!ok || getInstalledDriverLibrary() == null) {
            selectSystemDriver()
            return false
        }
        return true
    }

    fun selectSystemDriver() {
        installDir.deleteRecursively()
    }

    /** The package path of the driver in use, null for the system driver. */
    fun getCurrentDriver(): String? =
        runCatching { File(installDir, SOURCE).readText().trim() }.getOrNull()
            ?.takeIf { it.isNotEmpty() }?.let { File(packages, it).path }

    /** The unpacked driver in use, null for the system driver. */
    fun getActiveDriver(): DriverMetadata? {
        val meta = File(installDir, META)
        if (!meta.isFile) return null
        return runCatching { metadata(JSONObject(meta.readText()), getCurrentDriver()) }.getOrNull()
    }

    /** The library file name of the driver in use, when it is unpacked. */
    fun getInstalledDriverLibrary(): String? =
        getActiveDriver()?.libraryName?.takeIf { File(installDir, it).isFile }

    val installedDriverName: String?
        get() = getActiveDriver()?.let { it.name ?: it.libraryName }

    fun currentDriverName(context: Context): String {
        init(context)
        return installedDriverName ?: context.getString(R.string.settings_gpu_driver_system)
    }

    /** Whether the driver in use has lost its package, and that driver. */
    fun getMissingInUseDriver(): Pair<Boolean, DriverMetadata?> {
        val active = getActiveDriver() ?: return false to null
        return (active.path == null || !File(active.path).isFile) to active
    }

    /** Removes the driver in use when its package is gone; the system driver takes over. */
    fun deleteOrphanDriver() {
        if (getMissingInUseDriver().first) selectSystemDriver()
    }

    private fun read(zip: ZipFile, file: File): DriverMetadata? {
        val entry = zip.getEntry(META) ?: return null
        val json = runCatching { JSONObject(zip.getInputStream(entry).bufferedReader().use { it.readText() }) }
            .getOrNull() ?: return null
        return metadata(json, file.path)
    }

    private fun metadata(json: JSONObject, path: String?) = DriverMetadata(
        name = json.text("name"),
        author = json.text("author"),
        driverVersion = json.text("driverVersion"),
        minApi = json.optInt("minApi", 0),
        libraryName = json.text("libraryName"),
        path = path,
    )

    private fun JSONObject.text(key: String): String? =
        if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    // ── The device ───────────────────────────────────────────────────────

    /** The GL renderer, e.g. "Adreno (TM) 650" or "Mali-G57 MC2"; null where no GL context can be made. */
    private val renderer: String? by lazy { glRenderer() }

    private fun glRenderer(): String? = runCatching {
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        val version = IntArray(2)
        if (display == null || !EGL14.eglInitialize(display, version, 0, version, 1)) return@runCatching null
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        EGL14.eglChooseConfig(display, intArrayOf(EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE), 0, configs, 0, 1, count, 0)
        if (count[0] == 0) return@runCatching null
        val context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        val surface = EGL14.eglCreatePbufferSurface(display, configs[0],
            intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        EGL14.eglMakeCurrent(display, surface, surface, context)
        val name = GLES20.glGetString(GLES20.GL_RENDERER)
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(display, surface)
        EGL14.eglDestroyContext(display, context)
        // The display stays initialised: the app's own rendering shares it.
        name
    }.getOrNull()

    private fun gpu(): String = renderer.orEmpty().lowercase(Locale.ROOT)

    private fun qualcomm(): Boolean {
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MANUFACTURER else ""
        return soc.equals("QTI", true) || soc.equals("Qualcomm", true) || Build.HARDWARE.equals("qcom", true)
    }

    private fun isAdreno(): Boolean = "adreno" in gpu() || (renderer == null && qualcomm())

    private fun adrenoModel(): Int? = Regex("adreno[^0-9]*(\\d+)").find(gpu())?.groupValues?.get(1)?.toIntOrNull()

    fun isMali(): Boolean = "mali" in gpu()

    /** Mali runs with the heavy effects off (uncapped frames, FXAA, sharpened upscaling). */
    fun maliLightMode(): Boolean = isMali()

    fun maxRenderScale(): Int = if (maliLightMode()) 2 else 4

    /** Custom drivers are loaded in place of Adreno's own Vulkan driver. */
    fun supportsCustomDriverLoading(): Boolean = isAdreno()

    /** Turnip runs on Adreno 6xx and newer: worth suggesting while the system driver is in use. */
    fun turnipRecommended(context: Context): Boolean {
        init(context)
        return supportsCustomDriverLoading() && (adrenoModel() ?: 0) >= 600 && getCurrentDriver() == null
    }
}
