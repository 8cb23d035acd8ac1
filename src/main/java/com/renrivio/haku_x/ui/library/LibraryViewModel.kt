/*
 * Scans the configured game folders, builds the library list with disc info and icons, and drives
 * a confirm-then-run conversion dialog, all published through one state flow. refresh cancels any
 * earlier scan, clears the state, then filters usable folders, scans them, takes cached disc info,
 * reads the rest one game at a time, loads icons and finally publishes the sorted games. The
 * conversion moves through the CONFIRM and RUNNING phases stored in the state, and a volatile flag
 * carries cancel requests.
 */
package com.renrivio.haku_x.ui.library

import android.app.Application
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.util.Log

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.DiscInfoCache
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.XisoConverter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class LibraryViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = AppPrefs(app)
    internal val discInfo = DiscInfoCache(app)

    internal val _state = MutableStateFlow(LibraryState())
    val state: StateFlow<LibraryState> = _state.asStateFlow()

    private var scanJob: Job? = null
    /**
     * Folders used by the last refresh, kept so onResume can tell whether the preferences changed.
     */
    private var scannedFolders = emptyList<Uri>()

    init {
        refresh()
    }

    fun onResume() {
        // List equality is order-sensitive, so reordering the same folders also triggers a rescan.
        if (prefs.gamesFolders != scannedFolders) refresh()
    }

    fun refresh() {
        val ctx = getApplication<Application>()
        val folders = prefs.gamesFolders
        scannedFolders = folders
        // Cancelling the earlier job stops its remaining updates at its next suspension point, so
        // an older scan cannot overwrite a newer one.
        scanJob?.cancel()
        scanJob = viewModelScope.launch {
            // Clear the previous results while scanning.
            _state.update {
                it.copy(loading = true, toRead = 0, read = 0, games = emptyList(),
                        info = emptyMap(), icons = emptyMap())
            }
            val ready = withContext(Dispatchers.IO, FilterReadyFolders(folders, ctx))
            // With no usable folders the scan ends here, leaving games empty, loading off and no
            // folder ready.
            if (ready.isEmpty()) {
                _state.update { it.copy(folderReady = false, loading = false) }
                return@launch
            }
            _state.update { it.copy(folderReady = true) }

            val t0 = SystemClock.elapsedRealtime()
            val found = withContext(Dispatchers.IO, ScanReadyFolders(ctx, ready))
            Log.i("hakuX-library",
                "scan: ${found.size} games in ${ready.size} folders, " +
                    "${SystemClock.elapsedRealtime() - t0} ms")
            // The result is written to further below (info[game.uri] = disc), so it must be a
            // mutable map keyed by game uri.
            val info = withContext(Dispatchers.IO,
                CollectCachedDiscInfo(found, this@LibraryViewModel))

            // Drop cached disc info for games that no longer exist.
            if (found.isNotEmpty()) withContext(Dispatchers.IO) { discInfo.retainOnly(found) }

            // Read the remaining games one at a time; games already in the
            // cache are skipped.
            val toParse = found.filter { it.uri !in info }
            _state.update { it.copy(toRead = toParse.size) }
            var done = 0
            for (game in toParse) {
                // Reads one game at a time and publishes progress after each, so read climbs
                // from 0 to toRead; a null result leaves that game without disc info
                // but still counts it as done.
                val disc = withContext(Dispatchers.IO) { discInfo.read(game) }
                if (disc != null) info[game.uri] = disc
                done++
                _state.update { it.copy(read = done) }
            }

            val icons = withContext(Dispatchers.IO,
                LoadDiscIcons(this@LibraryViewModel, info))

            // Prefer the disc title over the file name where one is known.
            val games = found.map { g ->
                info[g.uri]?.title?.let { g.copy(title = it) } ?: g
            }
            _state.update {
                it.copy(loading = false, games = sorted(games),
                        info = info.toMap(), icons = icons)
            }
        }
    }

    /**
     * Only the last path segment goes to outputName, e.g. "dir/sub/game.iso" gives "game.iso"; a
     * path without '/' is passed whole.
     */
    fun askConvert(game: Game) = _state.update { it.copy(
        conversion = Conversion(game, Conversion.Phase.CONFIRM,
            output = XisoConverter.outputName(game.relativePath.substringAfterLast('/'))),
    ) }

    fun dismissConversion() = _state.update {
        // While a conversion is RUNNING the dialog cannot be dismissed, so the state is returned
        // unchanged.
        if (it.conversion?.phase != Conversion.Phase.RUNNING) it.copy(conversion = null)
        else it
    }

    /**
     * Volatile so a cancel set from one thread is seen by code running on another.
     */
    @Volatile internal var cancelConversion = false
    fun cancelConversion() { cancelConversion = true }

    fun startConversion() {
        // Starting is only possible from CONFIRM, so a second call after the phase turns RUNNING
        // returns without launching a duplicate.
        val conversion = _state.value.conversion?.takeIf { it.phase == Conversion.Phase.CONFIRM } ?: return
        val folder = conversion.game.folder
        val ctx = getApplication<Application>()
        // Snapshot of this game's disc info; it is null when the scan could not read the disc.
        val info = _state.value.info[conversion.game.uri]
        // Cleared before each run so a cancel left over from an earlier conversion does not affect
        // this one.
        cancelConversion = false
        _state.update { it.copy(
            conversion = conversion.copy(phase = Conversion.Phase.RUNNING),
        ) }
        viewModelScope.launch(block = RunConversion(info, this, ctx, folder, conversion))
    }

    fun setQuery(query: String) = _state.update { it.copy(query = query) }

    fun sorted(games: List<Game>): List<Game> {
        return games.sortedWith(GamesByTitle())
    }

    fun loadIcons(info: Map<Uri, DiscInfo>): Map<Uri, ImageBitmap> {
        val out = HashMap<Uri, ImageBitmap>()
        for ((uri, disc) in info) {
            // Discs without an icon path, or whose file fails to decode, get no entry in the
            // result.
            val path = disc.icon ?: continue
            val bmp = BitmapFactory.decodeFile(path.path) ?: continue
            // Prepares the bitmap for drawing ahead of the first time it is shown.
            bmp.prepareToDraw()
            out[uri] = bmp.asImageBitmap()
        }
        return out
    }
}
