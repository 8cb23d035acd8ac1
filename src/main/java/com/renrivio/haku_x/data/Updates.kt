package com.renrivio.haku_x.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import com.renrivio.haku_x.BuildConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * App updates. The release feed is a JSON file at the address the build sets
 * ([BuildConfig.UPDATE_FEED]): `version`, `notes` and `apk`, the APK's address (relative to the
 * feed or absolute).
 */
object Updates {
    private const val TAG = "hakuX-update"

    /** The newest release on the feed. */
    data class Release(val version: String, val notes: String, val apkUrl: String)

    private val _available = MutableStateFlow<Release?>(null)

    /** The newer release the last check found; null when up to date or not checked yet. */
    val available: StateFlow<Release?> = _available.asStateFlow()

    fun installedVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * The feed's release when it is newer than the installed version, else null. Throws when the
     * feed can't be read.
     */
    suspend fun check(context: Context): Release? = withContext(Dispatchers.IO) {
        val feed = URL(BuildConfig.UPDATE_FEED)
        val c = connect(feed)
        val json = try {
            JSONObject(c.inputStream.use { it.readBytes().decodeToString() })
        } finally {
            c.disconnect()
        }
        val release = Release(json.getString("version"), json.optString("notes"), URL(feed, json.getString("apk")).toString())
        (release.takeIf { newer(it.version, installedVersion(context)) }).also { _available.value = it }
    }

    /** The check at app start: a feed that can't be read only gets logged. */
    suspend fun checkAtStart(context: Context): Release? = try {
        check(context)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "update check: $e")
        null
    }

    /**
     * Downloads the release's APK into the cache, reporting bytes done and the total (-1 when the
     * server gives none). A cancelled or failed download leaves no file behind.
     */
    suspend fun download(context: Context, release: Release, progress: (done: Long, total: Long) -> Unit): File =
        withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "updates").apply { mkdirs() }
            val apk = File(dir, "hakuX-${release.version}.apk")
            // Written under another name first, so a broken download never passes for the APK.
            val part = File(dir, "${apk.name}.part")
            val c = connect(URL(release.apkUrl))
            try {
                val total = c.contentLengthLong
                var done = 0L
                c.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            ensureActive()
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            progress(done, total)
                        }
                    }
                }
                apk.delete()
                if (!part.renameTo(apk)) throw IOException("Can't write ${apk.name}")
                apk
            } catch (e: Throwable) {
                part.delete()
                throw e
            } finally {
                c.disconnect()
            }
        }

    /**
     * Hands [apk] to the system installer in a PackageInstaller session; its status (the confirm
     * prompt, then success or failure) goes to [UpdateInstallReceiver].
     */
    suspend fun install(context: Context, apk: File) = withContext(Dispatchers.IO) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setAppPackageName(context.packageName) }
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            apk.inputStream().use { input ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    input.copyTo(out)
                    session.fsync(out)
                }
            }
            // The installer fills in the status extras, so the intent must stay mutable.
            val status = PendingIntent.getBroadcast(context, id, Intent(context, UpdateInstallReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            session.commit(status.intentSender)
        }
    }

    private fun connect(url: URL): HttpURLConnection {
        val c = url.openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 30_000
        val code = c.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            c.disconnect()
            throw IOException("HTTP $code from $url")
        }
        return c
    }

    // Dotted versions compare part by part as numbers, so 1.10 is newer than 1.9; a missing part
    // counts as zero.
    private fun newer(a: String, b: String): Boolean {
        fun parts(v: String) = v.split('.').map { p -> p.takeWhile { it.isDigit() }.toIntOrNull() ?: 0 }
        val x = parts(a)
        val y = parts(b)
        for (i in 0 until maxOf(x.size, y.size)) {
            val d = x.getOrElse(i) { 0 } - y.getOrElse(i) { 0 }
            if (d != 0) return d > 0
        }
        return false
    }
}
