/*
 * Holds the migration as a Phase state flow that the UI reads. On creation, load runs on the IO
 * dispatcher: it finds the previous install, adopts its console files, reads title and save counts
 * from its disk image and lists readable game folders, ending in Ready, or in Done with no outcome
 * if nothing is found. start then moves the plan to Running and imports the image on the IO
 * dispatcher, updating progress as it goes. It ends in Done with the outcome or an error message.
 */
package com.renrivio.haku_x.ui.setup

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.data.PreviousVersion
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.hdd.ConsoleFiles
import com.renrivio.haku_x.data.hdd.DiskImport
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.data.hdd.XboxHdd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Migrates data from a previous install: builds a plan, adopts its console files, then imports its disk image. */
class MigrateViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Loading leads to Ready or an empty Done. Ready leads to Running, then Done. A Done with an
     * error can go back to Running.
     */
    sealed interface Phase {
        object Loading : Phase
        class Ready(val plan: Plan) : Phase
        class Running(
            val plan: Plan,
            val done: Long = 0,
            val total: Long = 1,
            val what: String = "",
        ) : Phase
        /**
         * Done(null) with no error or plan means no previous install was found, and start ignores
         * it.
         */
        class Done(
            val outcome: DiskImport.Outcome?,
            val error: String? = null,
            val plan: Plan? = null,
        ) : Phase
    }

    /** What can be carried over. Counts are null when the disk image couldn't be read. */
    class Plan(
        val image: PreviousVersion.Image,
        val titles: Int?,
        val saves: Int?,
        val folders: List<Any>,
        val driver: String?,
        val keys: Boolean,
        val nativeSaves: Int,
    )

    private val _phase = MutableStateFlow<Phase>(Phase.Loading)
    val phase: StateFlow<Phase> = _phase

    init {
        viewModelScope.launch {
            _phase.value = withContext(Dispatchers.IO) { load() }
        }
    }

    /**
     * Does blocking I/O and adopts files as a side effect, so callers must run it off the main
     * thread, as init does.
     */
    fun load(): Phase {
        val app = getApplication<Application>()
        val found = PreviousVersion(app).find() ?: return Phase.Done(null)

        // Adopt the console files found in the previous install.
        val files = ConsoleFiles(app)
        // Each file is adopted only if the previous install has it, and this happens before the
        // user calls start.
        found.mcpx?.let { files.adopt(ConsoleFiles.Kind.MCPX, it) }
        found.flash?.let { files.adopt(ConsoleFiles.Kind.BIOS, it) }
        found.eeprom?.let { files.adopt(ConsoleFiles.Kind.EEPROM, it) }

        // Any failure to open or read the image leaves counts null. The plan is still Ready, with
        // titles and saves null.
        val counts = runCatching {
            DiskImport.open(app, found.hdd.file, found.hdd.uri) { XboxHdd.saves(it) }
        }.getOrNull()
        val folders = AppPrefs(app).gamesFolders
            .filter { Storage.hasReadPermission(app, it) }
            .map { Storage.folderPlace(app, it) }
        // Initialised before installedDriverName is read below.
        GpuDriverHelper.init(app)
        return Phase.Ready(Plan(
            image = found.hdd,
            titles = counts?.first,
            saves = counts?.second,
            folders = folders,
            driver = GpuDriverHelper.installedDriverName,
            keys = files.status().ready,
            nativeSaves = HddStore(app).saves().sumOf { it.saves.size },
        ))
    }

    fun start() {
        // Allowed from Ready or from a failed Done, so a failed import can be retried with the
        // same plan; any other phase, including Running or a Done that succeeded, makes this a
        // no-op and blocks a second run.
        val plan = (_phase.value as? Phase.Ready)?.plan
            ?: (_phase.value as? Phase.Done)?.takeIf { it.error != null }?.plan
            ?: return
        // Set before launching, so a second start call sees Running and returns.
        _phase.value = Phase.Running(plan)
        val app = getApplication<Application>()
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    DiskImport.open(app, plan.image.file, plan.image.uri) { img ->
                        DiskImport.run(app, img, ConsoleFiles(app).resigner(),
                            progress = { d, t, w ->
                                _phase.update { if (it is Phase.Running) Phase.Running(it.plan, d, t, w) else it }
                            },
                            status = {
                                _phase.update {
                                    // Sets done to total, so progress shows full while resigning
                                    // runs.
                                    if (it is Phase.Running) Phase.Running(it.plan, it.total, it.total,
                                        Lang.wrap(app).getString(R.string.hdd_resigning)) else it
                                }
                            },
                        )
                    }
                }
            }
            // Runs before Done is published. After a failure the flag stays unset.
            if (result.isSuccess) finish()   // record completion on success
            // Falls back to the exception's class name when it has no message, so a failure always
            // gives a non-null error and start can retry.
            _phase.value = Phase.Done(result.getOrNull(), result.exceptionOrNull()?.message
                ?: result.exceptionOrNull()?.javaClass?.simpleName, plan)
        }
    }

    fun finish() {
        AppPrefs(getApplication()).previousMigrated = true
    }
}
