/*
 * Holds the disk screen's state in StateFlows and runs disk operations in viewModelScope, with
 * file work on the IO dispatcher. Contents is read again by refresh at creation and after each
 * change, job, console file write or save import. Long operations go through runJob, which
 * publishes a Job, feeds progress into it and finishes it with a result or an error message;
 * dismissJob clears it. Restore and save import take two steps: a plan call publishes a pending
 * Restore or SaveImport, and confirm or cancel consumes it. Failures and short summaries go to
 * notice until noticeShown clears it.
 */
package com.renrivio.haku_x.ui.hdd

import android.app.Application
import android.net.Uri
import android.text.format.Formatter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.data.PreviousVersion
import com.renrivio.haku_x.data.hdd.Backup
import com.renrivio.haku_x.data.hdd.ConsoleFiles
import com.renrivio.haku_x.data.hdd.DiskImport
import com.renrivio.haku_x.data.hdd.HddStore
import com.renrivio.haku_x.data.hdd.SaveArchive
import com.renrivio.haku_x.data.hdd.SaveResigner
import com.renrivio.haku_x.data.hdd.XboxHdd
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The emulated hard disk: what it holds, and the long jobs (image import, backup, restore) run on it. */
class HddViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Marks which operation a Job belongs to; runJob stamps it when the job starts.
     */
    enum class Kind { IMAGE_IMPORT, BACKUP, RESTORE }

    /**
     * Snapshot passed in by refresh; the initial value has empty lists and loading true, so the
     * screen can tell "not read yet" apart from "nothing there".
     */
    class Contents(
        val usage: HddStore.Usage?,
        val saves: List<HddStore.Title>,
        val titleData: List<HddStore.Title>,
        val caches: List<HddStore.Cache>,
        val states: List<HddStore.States>,
        val loading: Boolean,
        val console: ConsoleFiles.Status,
        val previousImage: File?,
    )

    /** A long job shown in its dialog until dismissed; [what] is the progress label. */
    data class Job(
        val kind: Kind,
        val done: Long = 0,
        val total: Long = 0,
        val what: String = "",
        val result: XboxHdd.Result? = null,
        val resign: SaveResigner.Report? = null,
        val error: String? = null,
        val finished: Boolean = false,
    )

    /** A backup picked for restoring, waiting for the user's confirmation. */
    class Restore(val uri: Uri, val info: Backup.Info)

    /** A save archive planned for import, waiting for the user's confirmation. */
    class SaveImport(val uri: Uri, val plan: SaveArchive.Plan, val canResign: Boolean) {
        // An archive without the app's marker was made elsewhere, so its saves are another console's.
        val foreign: Boolean get() = plan.kind == null
    }

    val store = HddStore(app)
    val console = ConsoleFiles(app)

    /**
     * The console status is read synchronously during construction, before the first refresh fills
     * in the rest.
     */
    private val _contents = MutableStateFlow(
        Contents(null, emptyList(), emptyList(), emptyList(), emptyList(), true, console.status(), null),
    )
    val contents: StateFlow<Contents> = _contents

    /**
     * Null while no job dialog is open; progress and completion updates copy only a non-null job,
     * so once the job is dismissed they change nothing.
     */
    internal val _job = MutableStateFlow<Job?>(null)
    val job: StateFlow<Job?> = _job

    internal val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    /**
     * Internal so PlanSaveImport can publish a pending import or a notice directly.
     */
    internal val _saveImport = MutableStateFlow<SaveImport?>(null)
    val saveImport: StateFlow<SaveImport?> = _saveImport

    private val _restore = MutableStateFlow<Restore?>(null)
    val restore: StateFlow<Restore?> = _restore

    init {
        refresh()
    }

    /**
     * Each call starts its own read, and whichever read finishes last sets the contents.
     */
    fun refresh() {
        viewModelScope.launch {
            _contents.value = withContext(Dispatchers.IO, ReadHddContents(this@HddViewModel))
        }
    }

    /** The E: root, where saves and title data live. */
    fun partition1(): File = XboxHdd.folder(store.root, 1)

    fun previousImage(): File? = PreviousVersion(getApplication()).leftoverImage()

    fun message(cause: Throwable): String = cause.message ?: cause.javaClass.simpleName

    private fun str(id: Int, vararg args: Any): String = Lang.wrap(getApplication()).getString(id, *args)

    fun noticeShown() {
        _notice.value = null
    }

    fun dismissJob() {
        _job.value = null
    }

    /** Runs [work] off the main thread as a job of [kind]; its outcome finishes the job, then the contents are read again. */
    private fun runJob(kind: Kind, work: suspend CoroutineScope.() -> Result<XboxHdd.Result>) {
        // Set before launching so the dialog appears at once; a new job replaces any job still
        // shown.
        _job.value = Job(kind)
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO, work)
            // A failure becomes its message text; refresh runs whether the work succeeded or
            // failed.
            _job.update { it?.copy(result = r.getOrNull(), error = r.exceptionOrNull()?.let(::message), finished = true) }
            refresh()
        }
    }

    private fun progress(done: Long, total: Long, what: String) {
        _job.update { it?.copy(done = done, total = total, what = what) }
    }

    fun import(uri: Uri) = runJob(Kind.IMAGE_IMPORT) {
        runCatching {
            val app = getApplication<Application>()
            val outcome = DiskImport.open(app, null, uri) { img ->
                DiskImport.run(app, img, console.resigner(),
                    progress = ::progress,
                    // Re-signing has no progress of its own: the bar stays full and only the label changes.
                    status = { _job.update { it?.copy(done = it.total, what = str(R.string.hdd_resigning)) } },
                )
            }
            // Stored before the result is returned, so the re-sign report is already present when
            // runJob marks the job finished.
            _job.update { it?.copy(resign = outcome.resign) }
            outcome.result
        }
    }

    fun backup(uri: Uri, states: Boolean, caches: Boolean) = runJob(Kind.BACKUP) {
        runCatching {
            // A null stream from the resolver throws inside runCatching and ends up as the job's
            // error.
            getApplication<Application>().contentResolver.openOutputStream(uri)!!.use {
                Backup.write(it, store.native, states, caches) { done, total, what -> progress(done, total, what) }
            }
        }
    }

    fun planRestore(uri: Uri) {
        viewModelScope.launch {
            val info = withContext(Dispatchers.IO, ReadBackupInfo(getApplication(), uri))
            // Unreadable backup info gives a notice; otherwise the restore waits for
            // confirmRestore or cancelRestore.
            if (info != null) _restore.value = Restore(uri, info) else _notice.value = str(R.string.hdd_restore_failed)
        }
    }

    fun confirmRestore() {
        // Cleared before the job starts, so a second confirm finds null and returns without
        // running the restore twice.
        val r = _restore.value ?: return
        _restore.value = null
        runJob(Kind.RESTORE, RestoreBackup(getApplication(), r, this))
    }

    fun cancelRestore() {
        _restore.value = null
    }

    fun setConsoleFile(kind: ConsoleFiles.Kind, uri: Uri) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO, WriteConsoleFile(getApplication(), uri, this@HddViewModel, kind))
            // Only a failed write posts a notice for that kind; the contents are read again either
            // way.
            if (r.isFailure) _notice.value = str(consoleBad(kind))
            refresh()
        }
    }

    /** Writes the saves of [which] (a title id, or title id/save folder) to [uri]; "" writes every title. */
    fun exportSaves(uri: Uri, which: String) {
        viewModelScope.launch {
            val r = withContext(Dispatchers.IO) {
                runCatching {
                    // For example, "ABC/save1" gives title "ABC" and save "save1"; "ABC" gives
                    // save "", so the Pick carries null and the whole title goes in; "" gives both
                    // empty and every title is picked. Titles match ignoring case.
                    val title = which.substringBefore('/')
                    val save = which.substringAfter('/', "")
                    val picks = store.saves().filter { which.isEmpty() || it.id.equals(title, true) }.map { t ->
                        SaveArchive.Pick(t.dir, if (save.isEmpty()) null else t.saves.map { it.dir }.filter { it.name == save })
                    }
                    getApplication<Application>().contentResolver.openOutputStream(uri)!!.use { SaveArchive.write(it, picks) }
                }
            }
            // A successful export posts no notice.
            if (r.isFailure) _notice.value = str(R.string.hdd_saves_export_failed)
        }
    }

    fun planSaveImport(uri: Uri) {
        viewModelScope.launch(block = PlanSaveImport(getApplication(), uri, this))
    }

    fun confirmSaveImport() {
        val s = _saveImport.value ?: return
        // Cleared first so a repeated confirm cannot extract the same archive twice.
        _saveImport.value = null
        viewModelScope.launch {
            val app = getApplication<Application>()
            val r = withContext(Dispatchers.IO) {
                runCatching {
                    // Extracts into the E: root; the returned files feed the size total in the
                    // summary below.
                    val result = app.contentResolver.openInputStream(s.uri)!!.use { SaveArchive.extract(it, partition1()) }
                    // Another console's saves are re-signed for this one when the console files allow it.
                    result to if (s.foreign) console.resigner()?.resign(partition1()) else null
                }
            }
            // On success the notice joins the file count and total size with, when re-signing ran,
            // the re-signed count and any unsigned count; on failure it shows the error message.
            _notice.value = r.fold({ (result, resign) ->
                val res = Lang.wrap(app).resources
                listOfNotNull(
                    res.getQuantityString(R.plurals.hdd_job_summary, result.files, result.files,
                        Formatter.formatShortFileSize(app, result.written.sumOf { it.length() })),
                    resign?.let { res.getQuantityString(R.plurals.hdd_resigned, it.resigned, it.resigned) },
                    resign?.unsigned?.takeIf { it.isNotEmpty() }
                        ?.let { res.getQuantityString(R.plurals.hdd_resign_unsigned, it.size, it.size) },
                ).joinToString(" ")
            }, { str(R.string.hdd_saves_import_failed, message(it)) })
            refresh()
        }
    }

    fun cancelSaveImport() {
        _saveImport.value = null
    }

    /**
     * When previousImage() returns null nothing is deleted, but the contents are still read again.
     */
    fun deletePreviousImage() = change { previousImage()?.delete() }

    /** Deletes a save, a title's saves or data, or a game's savestates. */
    fun delete(dir: File) = change { store.delete(dir) }

    fun clearCache(part: Int) = change { store.clearCache(part) }

    /**
     * Runs the work on the IO dispatcher, then refreshes so the deletion or clearing shows up in
     * the lists.
     */
    private fun change(work: () -> Unit) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { work() }
            refresh()
        }
    }
}
