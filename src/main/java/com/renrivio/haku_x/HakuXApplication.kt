/*
 * Runs once per app process; only the main process starts logging and then, on a background
 * thread, deletes perf-<pid>.map files whose pid has no /proc entry.
 */
package com.renrivio.haku_x

import android.app.Application
import com.renrivio.haku_x.data.Logs
import java.io.File

class HakuXApplication : Application() {
    override fun onCreate() {
        super.onCreate()

        // Other processes, whose name differs from the package name, skip all of this startup
        // work.
        if (getProcessName() == packageName) {
            Logs.startApp(this)

            // Drop perf symbol maps whose process no longer exists.
            dropPerfMaps()
        }
    }

    private fun dropPerfMaps() {
        Thread {
            filesDir.listFiles { _, n -> n.startsWith("perf-") && n.endsWith(".map") }
                ?.forEach { f ->
                    val pid = f.name.removePrefix("perf-").removeSuffix(".map")
                    if (!File("/proc/$pid").exists()) f.delete()
                }
        }.start()
    }
}
