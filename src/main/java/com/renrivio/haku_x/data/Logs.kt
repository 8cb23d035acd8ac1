package com.renrivio.haku_x.data

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import com.renrivio.haku_x.BuildConfig
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Session logs: the app's own log (Logcat, this pid) and each started game's
 * log, captured into filesDir/logs/current for the whole app session. On the
 * next app start the previous session is packed into
 * filesDir/logs/sessions/<timestamp>.zip, together with the process-exit
 * records of this app in that time span; the four newest zips are kept. Game
 * logs whose :native process is still running are moved back into current
 * instead of being packed. Every capture and packing runs on a daemon thread.
 */
object Logs {
    @JvmField val GAME = Regex("""game-(\d+)-.*\.log""")
    @JvmField val PID = Regex("""pid (\d+)""")

    fun root(context: Context) = File(context.filesDir, "logs")
    fun current(context: Context) = File(root(context), "current")
    fun sessions(context: Context) = File(root(context), "sessions")

    /** Delete the old log files, move a non-empty current aside into a
     *  packing- folder, start a new session with the app log, and pack every
     *  packing- folder on a background thread. */
    fun startApp(context: Context) {
        val app = context.applicationContext
        // Log files of the older single-file layout.
        File(app.filesDir, "current.log").delete()
        File(app.filesDir, "previous.log").delete()

        val root = root(app)
        val current = current(app)
        // A non-empty current is left from an earlier session: move it aside
        // so the background thread packs it.
        current.takeIf { it.list()?.isNotEmpty() == true }
            ?.renameTo(File(root, "packing-${System.currentTimeMillis()}"))
        current.mkdirs()
        val start = System.currentTimeMillis()
        File(current, "session.txt").writeText(sessionInfo(app, start))
        capture(File(current, "app.log"), "=== hakuX 1.2.0: the app, pid ${Process.myPid()}\n")
        thread(isDaemon = true, name = "log-pack") {
            try {
                val live = liveGamePids(app)
                // Runs after the new session has started, so packing never delays app start;
                // daemon threads die with the process and may leave a packing- folder to be packed
                // on the next start.
                // Each session ends where the next one starts; the newest ends at this start.
                val packing = (root.listFiles { f -> f.isDirectory && f.name.startsWith("packing-") }
                    ?: emptyArray()).sortedBy { startOf(it) ?: it.lastModified() }
                for ((i, dir) in packing.withIndex()) {
                    val end = packing.getOrNull(i + 1)?.let { startOf(it) ?: it.lastModified() } ?: start
                    pack(app, dir, end, live, current)
                }
                // Keep the four newest session zips.
                (sessions(app).listFiles { f -> f.name.endsWith(".zip") } ?: emptyArray())
                    .sortedByDescending { it.name }.drop(4).forEach { it.delete() }
            } catch (e: Exception) {
                Log.e("hakuX-app", "logs: packaging the last session failed", e)
            }
        }
    }

    /** Move the logs of still-running games back into [current], zip the rest
     *  of [dir] into the sessions folder, then delete [dir]. */
    fun pack(context: Context, dir: File, end: Long, live: Set<Int>, current: File) {
        for (f in dir.listFiles() ?: emptyArray()) {
            // A game whose :native process is still alive keeps writing to this file, so it goes
            // back into current and is packed with a later session instead.
            if (GAME.matches(f.name) && pidOf(f) in live) f.renameTo(File(current, f.name))
        }
        val start = startOf(dir) ?: dir.lastModified()
        val sessions = sessions(context)
        sessions.mkdirs()
        val zip = File(sessions, fileStamp(start) + ".zip")
        FileOutputStream(zip).use { zipSession(context, dir, start, end, live, it) }
        dir.deleteRecursively()
    }

    /** Start a numbered log file for a game in the current session. */
    fun startGame(context: Context, name: String, why: String) {
        val current = current(context)
        current.mkdirs()
        // Numbers continue from the highest existing game-N, so with game-1 and game-3 present the
        // next is game-4; gaps are never refilled.
        val n = (current.list().orEmpty().mapNotNull {
            GAME.matchEntire(it)?.groupValues?.get(1)?.toIntOrNull()
        }.maxOrNull() ?: 0) + 1
        val log = File(current, "game-$n-${fileName(name)}.log")
        capture(log, "=== $name ($why), pid ${Process.myPid()}, started ${stamp(System.currentTimeMillis())}\n")
    }

    /** Write a session directory into the archive: its files and the exit
     *  records of this app's processes between [start] and [end]. Game logs
     *  whose pid is in [skip] are left out. */
    fun zipSession(context: Context, dir: File, start: Long, end: Long, skip: Set<Int>, out: java.io.OutputStream) {
        java.util.zip.ZipOutputStream(out).use { zip ->
            for (file in (dir.listFiles() ?: emptyArray()).sortedBy { it.name }) {
                // Files moved back into current in pack are already gone, so this skip only
                // matters when zipSession is called on a directory that still holds live game
                // logs.
                if (file.isFile && GAME.matches(file.name) && pidOf(file) in skip) continue
                if (file.isFile) put(zip, file.name, file)
            }
            exits(context, start, end, zip)
        }
    }

    /** Process-exit records of this app within [start, end), written to
     *  exits.txt; trace streams are added as their own entries when present. */
    fun exits(context: Context, start: Long, end: Long, zip: java.util.zip.ZipOutputStream) {
        // getHistoricalProcessExitReasons exists only from API 30.
        if (Build.VERSION.SDK_INT < 30) return
        val am = context.getSystemService(ActivityManager::class.java) ?: return
        // Any failure of the exit-reason query leaves the zip with just the session files and no
        // exits.txt.
        val records = try {
            am.getHistoricalProcessExitReasons(context.packageName, 0, 0)
                .filter { it.timestamp in start until end }
        } catch (e: Exception) {
            return
        }
        if (records.isEmpty()) return
        val text = StringBuilder()
        for (r in records.sortedBy { it.timestamp }) {
            text.append("${stamp(r.timestamp)} ${r.processName} pid ${r.pid}: ${reason(r.reason)}, status ${r.status}, importance ${r.importance}, pss ${r.pss} KB, rss ${r.rss} KB")
            r.description?.let { text.append(": $it") }
            text.append('\n')
            try {
                r.traceInputStream?.use { input ->
                    // Native crashes come as a tombstone protobuf, the rest as text.
                    val ext = if (r.reason == ApplicationExitInfo.REASON_CRASH_NATIVE) "tombstone.pb" else "trace.txt"
                    // Two records of the same pid and reason would give duplicate entry names,
                    // which ZipOutputStream rejects; the catch then logs it and the trace is
                    // dropped.
                    zip.putNextEntry(java.util.zip.ZipEntry("exit-${r.pid}-${reason(r.reason)}.$ext"))
                    input.copyTo(zip)
                    zip.closeEntry()
                }
            } catch (e: Exception) {
                Log.w("hakuX-app", "logs: no trace for pid ${r.pid}: ${e.message}")
            }
        }
        zip.putNextEntry(java.util.zip.ZipEntry("exits.txt"))
        zip.write(text.toString().toByteArray())
        zip.closeEntry()
    }

    /** One `logcat -v threadtime --pid=PID` feed appended to the given file
     *  after the header, on a daemon thread; stops once the file reaches
     *  HEAVY_CAPTURE_CAP. */
    fun capture(file: File, header: String) {
        thread(isDaemon = true, name = "log-capture") {
            try {
                FileOutputStream(file, true).use { out ->
                    var bytes = file.length()
                    out.write(header.toByteArray())
                    val process = ProcessBuilder("logcat", "-v", "threadtime",
                        "--pid=${Process.myPid()}").redirectErrorStream(true).start()
                    val buf = ByteArray(16 * 1024)
                    try {
                        process.inputStream.use { input ->
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                bytes += n
                                // The header and the marker line count toward nothing, so the file can
                                // end slightly past the cap; a reopened file starts from its existing
                                // length, so a capture into a file already at the cap stops after the
                                // first read.
                                if (bytes >= HEAVY_CAPTURE_CAP) {
                                    out.write("\n=== log stopped at ${HEAVY_CAPTURE_CAP shr 20} MB\n".toByteArray())
                                    break
                                }
                            }
                        }
                    } finally {
                        // The logcat child keeps running after the loop breaks at the cap or a write
                        // fails, so it must be destroyed here or it outlives the capture.
                        process.destroy()
                    }
                }
            } catch (e: Exception) {
                Log.e("hakuX-app", "logs: capture into ${file.name} failed", e)
            }
        }
    }

    fun sessionInfo(context: Context, start: Long) =
        "hakuX 1.2.0 (8)${if (BuildConfig.DEBUG) ", debug build" else ""}\n" +
        "session started ${stamp(start)}\n" +
        "device ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE}), ${soc()}\n" +
        "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), ${Build.FINGERPRINT}\n" +
        "start-ms: $start\n"

    /**
     * SOC_MANUFACTURER and SOC_MODEL exist only from API 31.
     */
    fun soc() = if (Build.VERSION.SDK_INT >= 31) "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else "SoC unknown"

    /** Pids of this app's running game processes (":native" only). */
    fun liveGamePids(context: Context): Set<Int> =
        (context.getSystemService(ActivityManager::class.java)?.runningAppProcesses ?: emptyList())
            .filter { it.processName.endsWith(":native") }
            .map { it.pid }
            .toSet()

    fun startOf(dir: File): Long? =
        File(dir, "session.txt").takeIf { it.isFile }?.readLines()
            ?.firstOrNull { it.startsWith("start-ms: ") }?.removePrefix("start-ms: ")?.trim()?.toLongOrNull()

    fun pidOf(file: File): Int? =
        file.bufferedReader().use { it.readLine() }?.let { PID.find(it) }?.groupValues?.get(1)?.toIntOrNull()

    fun put(zip: java.util.zip.ZipOutputStream, name: String, file: File) {
        zip.putNextEntry(java.util.zip.ZipEntry(name))
        file.inputStream().use { it.copyTo(zip) }
        zip.closeEntry()
    }

    /**
     * Characters outside letters, digits, space and ._()- become underscores, then the name is
     * trimmed and cut to 64 characters; an all-space name becomes "game".
     */
    fun fileName(name: String) = name.replace(Regex("[^A-Za-z0-9 ._()-]"), "_").trim().take(64).ifEmpty { "game" }

    fun reason(r: Int): String = when (r) {
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low-memory"
        ApplicationExitInfo.REASON_CRASH -> "crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native-crash"
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "init-failure"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission-change"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive-resources"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user-requested"
        ApplicationExitInfo.REASON_USER_STOPPED -> "user-stopped"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency-died"
        ApplicationExitInfo.REASON_OTHER -> "other"
        else -> "unknown-$r"
    }

    fun stamp(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date(ms))

    fun fileStamp(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date(ms))

    /** File size at which a capture stops (32 MB). */
    private const val HEAVY_CAPTURE_CAP = 32L shl 20
}
