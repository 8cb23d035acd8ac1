package com.renrivio.haku_x.ui.driver

import android.app.Application
import android.net.Uri
import android.os.Build
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.haku_x.GpuDriverHelper
import com.renrivio.haku_x.GpuDriverHelper.DriverMetadata
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.Lang
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

// Drives GpuDriverHelper's imperative API and exposes the results as observable
// StateFlows. Every operation is imperative (call → read directory / add / delete).
class GpuDriverViewModel(app: Application) : AndroidViewModel(app) {

    data class State(
        val drivers: List<DriverMetadata> = emptyList(),
        val inUse: String? = null,
        val orphan: DriverMetadata? = null,
        val loading: Boolean = true,
        /** True while a mutating operation (use/add/delete) is in flight. */
        val busy: Boolean = false
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /** One-shot status message (success confirmation, selection result, or error). */
    internal val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice

    /** Cleared once the screen has displayed the notice. */
    fun noticeShown() {
        _notice.value = null
    }

    init {
        GpuDriverHelper.init(app)
        // The helper is initialised synchronously before the first refresh reads its directories.
        viewModelScope.launch { refresh() }
    }

    /** Runs a mutating [work] (which returns a message), then refreshes and
     * posts the returned message as a notice. Guarded so only one operation runs at a time. */
    fun change(work: suspend () -> String) {
        // The check and the set both run on the caller's thread before launch, so a second call
        // arriving before the first finishes is dropped rather than queued.
        if (_state.value.busy) return
        _state.update { it.copy(busy = true) }
        viewModelScope.launch {
            val msg = work()
            // Refresh first so the list already reflects the change when the notice appears;
            // refresh() also resets busy, and the explicit update below keeps busy false even if
            // refresh stops setting it.
            refresh()
            _state.update { it.copy(busy = false) }
            _notice.value = msg
        }
    }

    suspend fun refresh() {
        // All helper reads are file-system work, so they run on IO; the whole State is built there
        // and published in one assignment so observers never see a half-updated mix.
        val loaded = withContext(Dispatchers.IO) {
            val drivers = GpuDriverHelper.getDrivers()
            val current = GpuDriverHelper.getCurrentDriver()
            val (missing, orphan) = GpuDriverHelper.getMissingInUseDriver()
            State(
                drivers = drivers,
                inUse = current,
                orphan = if (missing) orphan else null,
                loading = false,
                busy = false
            )
        }
        _state.value = loaded
    }

    companion object {
        /** Driver name, or the archive filename without its extension when the metadata has none. */
        fun label(d: DriverMetadata): String =
            d.name ?: File(d.path.orEmpty()).nameWithoutExtension
    }

    /** Resolves a string through Lang so the in-app language applies. */
    fun str(@StringRes id: Int, vararg args: Any): String =
        Lang.wrap(getApplication()).getString(id, *args)

    fun useSystem() = change {
        withContext(Dispatchers.IO) { GpuDriverHelper.selectSystemDriver() }
        str(R.string.gpu_driver_system_selected)
    }

    fun use(d: DriverMetadata) = change {
        val ok = withContext(Dispatchers.IO) { GpuDriverHelper.unpackDriver(d) }
        if (ok) str(R.string.gpu_driver_selected, label(d)) else str(R.string.gpu_driver_err_unpack, label(d))
    }

    fun add(uri: Uri) = change {
        val result = withContext(Dispatchers.IO) { GpuDriverHelper.addDriver(getApplication(), uri) }
        // Empty when the add failed before metadata was read, so error messages that take a name
        // get an empty string.
        val name = result.driver?.let { label(it) }.orEmpty()
        when (result.error) {
            null -> str(R.string.gpu_driver_added, name)
            GpuDriverHelper.AddError.UNREADABLE -> str(R.string.gpu_driver_err_unreadable)
            GpuDriverHelper.AddError.NOT_A_DRIVER -> str(R.string.gpu_driver_err_not_driver)
            GpuDriverHelper.AddError.NO_LIBRARY -> str(R.string.gpu_driver_err_no_library)
            GpuDriverHelper.AddError.API -> str(
                R.string.gpu_driver_err_api, result.driver?.minApi ?: 0, Build.VERSION.SDK_INT
            )
            GpuDriverHelper.AddError.UNPACK -> str(R.string.gpu_driver_err_unpack, name)
        }
    }

    fun delete(d: DriverMetadata) = change {
        val wasInUse = withContext(Dispatchers.IO) { GpuDriverHelper.deleteInstalledDriver(d) }
        if (wasInUse) str(R.string.gpu_driver_deleted_in_use, label(d)) else str(R.string.gpu_driver_deleted, label(d))
    }

    fun deleteOrphan() = change {
        // Snapshot the name before deleting — refresh() wipes `orphan` once the file is gone.
        val name = _state.value.orphan?.let { label(it) }.orEmpty()
        withContext(Dispatchers.IO) { GpuDriverHelper.deleteOrphanDriver() }
        str(R.string.gpu_driver_deleted_in_use, name)
    }
}
