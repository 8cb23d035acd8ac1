package com.renrivio.haku_x.mc3

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.DiscInfo
import com.renrivio.haku_x.data.DiscInfoCache
import com.renrivio.haku_x.data.Game
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.data.Storage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/** Drives the MC3 screen: finds the disc in the linked games folders, plays the intro once and
 *  hands the game to the host for launching.
 *
 *  Threading: every SAF / disk call goes through withContext(Dispatchers.IO); the composition
 *  only reads [state] and calls the intent methods.
 */
class Mc3ViewModel(app: Application) : AndroidViewModel(app) {

    internal val ctx: Application = app
    /**
     * Built anew on each read, so strings follow the app language chosen at that moment.
     */
    val localizedContext: Context get() = Lang.wrap(ctx)
    internal val prefs = AppPrefs(app)
    val music = Mc3Music(app)

    private val _state = MutableStateFlow(Mc3State(musicOn = prefs.mc3Music))
    val state: StateFlow<Mc3State> = _state.asStateFlow()

    private var job: Job? = null
    private var autoStartDone = false

    /** Whether a chosen folder should start the play flow afterwards; read and cleared in
     *  [onFolderPicked]. */
    private var playAfterPick = false

    init { refreshFolderLabel() }

    /** Runs the play flow the first time it is asked for; later calls do nothing. */
    fun autoStartOnce() {
        if (autoStartDone) return
        autoStartDone = true
        onPlayClicked()
    }

    fun onPlayClicked() {
        // A tap while a sequence runs is ignored.
        if (job?.isActive == true) return
        // A stale error card or notice clears the moment you try again.
        _state.update { it.copy(error = null, success = null) }
        // The job is kept so that a later pick or cancelSequence can cancel it.
        job = viewModelScope.launch { checkSavedFolderAndPlay() }
    }

    private suspend fun checkSavedFolderAndPlay() {
        _state.update { it.copy(stage = Mc3Stage.VALIDATING) }

        // Fast path: the disc found last time is still an MC3 disc.
        prefs.mc3Game?.let { known ->
            if (withContext(Dispatchers.IO) { stillMc3(known) }) {
                playIntroThenLaunch(known)
                return
            }
        }
        // The saved pointer is missing or stale.
        prefs.mc3Game = null

        val folders = prefs.gamesFolders
        // The saved disc path is passed as a hint; the folder pick passes null because a path from
        // another folder has no meaning there.
        when (val result = withContext(Dispatchers.IO) { Mc3Install.find(ctx, folders, prefs.mc3GamePath) }) {
            is Mc3Install.Result.Found -> playIntroThenLaunch(result.game)
            is Mc3Install.Result.NoDiscs -> fail(R.string.mc3_err_no_discs, true, true)
            // With no folders linked at all, open the picker and play once one is chosen.
            Mc3Install.Result.NoFolder -> {
                // NoFolder with an empty list means nothing was ever linked; with folders present
                // it means the linked ones can no longer be reached.
                if (folders.isEmpty()) {
                    playAfterPick = true
                    _state.update { it.copy(stage = Mc3Stage.HOME, pickerShown = true) }
                } else fail(R.string.mc3_err_folder_lost, true, true)
            }
            is Mc3Install.Result.NotFound -> failNotFound(result.titles, true)
        }
    }

    /** Shows the folder picker; [play] decides whether a chosen folder starts the play flow. */
    fun requestPick(play: Boolean) {
        playAfterPick = play
        _state.update { it.copy(error = null, success = null, pickerShown = true) }
    }

    /** Called once the host has opened the picker, so it is not offered again unasked. */
    fun pickConsumed() {
        _state.update { it.copy(pickerShown = false) }
    }

    fun onFolderPicked(uri: Uri?) {
        // The flag is read and cleared here, so a cancelled picker never leaves it set.
        val play = playAfterPick
        playAfterPick = false
        if (uri == null) return
        // A running sequence must not race the validation of the new folder.
        job?.cancel()
        job = viewModelScope.launch {
            _state.update { it.copy(stage = Mc3Stage.VALIDATING, error = null, success = null) }
            // A grant that existed before this pick is kept even if the pick turns out wrong.
            val hadRead = Storage.hasReadPermission(ctx, uri)
            val result = withContext(Dispatchers.IO) { findInstallForPicked(uri) }
            // Any result but Found drops a grant that this pick created, so a rejected folder
            // leaves no persisted permission behind.
            if (result !is Mc3Install.Result.Found && !hadRead) Storage.releasePermission(ctx, uri)
            when (result) {
                // A disc that reads as the game is kept at once; any other waits for the user.
                is Mc3Install.Result.Found -> if (result.verified) {
                    withContext(Dispatchers.IO) { commitFolderAndPath(uri, result.game.relativePath) }
                    commit(uri, null)
                    afterValid(result.game, play)
                } else _state.update { it.copy(stage = Mc3Stage.HOME, pending = Mc3Pending(uri, result.game, play)) }
                Mc3Install.Result.NoFolder -> fail(R.string.mc3_err_folder_lost, true, play)
                Mc3Install.Result.NoDiscs -> fail(R.string.mc3_err_no_discs, true, play)
                is Mc3Install.Result.NotFound -> failNotFound(result.titles, play)
            }
        }
    }

    fun confirmPending() {
        val pending = _state.value.pending ?: return
        _state.update { it.copy(pending = null) }
        job = viewModelScope.launch { confirmPendingFlow(pending) }
    }

    // The candidate is dropped; its folder stays unlinked.
    fun declinePending() {
        _state.update { it.copy(pending = null) }
    }

    fun dismissError() {
        _state.update { it.copy(error = null) }
    }

    /** One-shot: the screen clears it after showing the notice. */
    fun clearNotice() {
        _state.update { it.copy(success = null) }
    }

    /** Forgets the saved game pointer and updates the folder label for [folder]. */
    internal suspend fun commit(folder: Uri, gamePath: String?) {
        prefs.mc3Game = null
        val label = withContext(Dispatchers.IO) {
            DocumentFile.fromTreeUri(ctx, folder)?.name?.let { name ->
                if (gamePath == null) name else "$name/$gamePath"
            }
        }
        _state.update { it.copy(folderLabel = label) }
    }

    internal suspend fun afterValid(game: Game, play: Boolean) {
        keepGame(game)
        if (play) { playIntroThenLaunch(game); return }
        // The label may be null when the tree has no name, and an empty string is shown then.
        val label = _state.value.folderLabel.orEmpty()
        _state.update {
            it.copy(stage = Mc3Stage.HOME, success = localizedContext.getString(R.string.mc3_notice_folder_saved, label))
        }
    }

    /** Plays the 30 s intro the first time, then launches the game if the disc still checks
     *  out. Once the intro has been seen it goes straight to the check. */
    private suspend fun playIntroThenLaunch(game: Game) {
        keepGame(game)
        // Once the intro has been seen, play skips straight to the disc check and launch.
        if (prefs.mc3IntroSeen) { launchIfStillMc3(game); return }
        _state.update { it.copy(stage = Mc3Stage.LOADING, progress = 0f, musicMs = 0) }
        val start = SystemClock.elapsedRealtime()
        while (true) {
            // Elapsed time is clamped to 0..30 000 ms, so progress runs from 0f to exactly 1f and
            // the loop always reaches the break; at 15 000 ms progress is 0.5.
            val ms = (SystemClock.elapsedRealtime() - start).coerceIn(0L, 30_000L)
            _state.update {
                it.copy(musicMs = ms, progress = ms / 30_000L.toFloat())
            }
            if (ms >= 30_000L) break
            // About 30 updates a second; delay is cancellable, so cancelSequence stops the intro
            // here.
            delay(33L)
        }
        // Set only after the full 30 s, so an intro that is cancelled or stopped plays again from
        // zero next time.
        prefs.mc3IntroSeen = true
        launchIfStillMc3(game)
    }

    fun cancelSequence() {
        job?.cancel()
        job = null
        // launch is cleared as well, so a pending launch cannot fire after a cancel.
        _state.update { it.copy(stage = Mc3Stage.HOME, progress = 0f, musicMs = 0, launch = null) }
    }

    fun setMusicEnabled(enabled: Boolean) {
        prefs.mc3Music = enabled
        _state.update { it.copy(musicOn = enabled) }
        // Called whichever way the toggle goes.
        music.resume()
    }

    /** Reads the saved game's disc info, or null when the file is not an .iso, its folder is
     *  not accessible, or the file is missing or has changed size. */
    private fun freshDisc(game: Game): DiscInfo? {
        // The check is case-insensitive with Locale.ROOT, so ".ISO" matches whatever the device
        // locale is.
        if (game.relativePath.lowercase(Locale.ROOT).endsWith(".iso").not()) return null
        if (!Storage.isFolderReady(ctx, game.folder)) return null
        val doc = DocumentFile.fromSingleUri(ctx, game.uri) ?: return null
        // A size change counts as a different file, so cached disc info keyed to the old file is
        // never read.
        if (doc.exists().not() || doc.length() != game.sizeBytes) return null
        return DiscInfoCache(ctx).read(game)
    }

    /**
     * A missing or changed disc gives null, which compares unequal to true and so counts as not
     * MC3.
     */
    private fun stillMc3(game: Game): Boolean = freshDisc(game)?.let(Mc3Install::isMc3) == true

    private fun keepGame(game: Game) {
        prefs.mc3Game = game
    }

    fun onStopped() {
        // Leaving the screen mid-sequence resets to HOME, so no launch is emitted while the screen
        // is stopped.
        if (_state.value.stage != Mc3Stage.HOME) cancelSequence()
    }

    private suspend fun launchIfStillMc3(game: Game) {
        // The disc is checked again after the intro, since it may have been removed or changed
        // while the intro played.
        val disc = withContext(Dispatchers.IO) { freshDisc(game) }
        if (disc != null && Mc3Install.isMc3(disc)) {
            _state.update { it.copy(launch = game) }
        } else {
            prefs.mc3Game = null
            // With no disc info the saved title is shown instead; listOfNotNull leaves the list
            // empty when both are null, which selects the none-readable message.
            failNotFound(listOfNotNull(disc?.title ?: game.title), true)
        }
    }

    fun consumeLaunch() {
        // The music is released before the host takes over; onLaunchFailed resumes it if the
        // launch does not happen.
        music.release()
        _state.update { it.copy(launch = null) }
    }

    fun onLaunchFailed(message: String) {
        // A failed launch forgets the saved disc, so the next play searches the folders again.
        prefs.mc3Game = null
        music.resume()
        _state.update {
            it.copy(
                stage = Mc3Stage.HOME,
                progress = 0f,
                musicMs = 0,
                error = Mc3Error(localizedContext.getString(R.string.mc3_err_launch, message),
                    offerFolderPick = false, playAfterPick = true),
            )
        }
    }

    fun fail(messageId: Int, offerFolderPick: Boolean, playAfterPick: Boolean) {
        _state.update {
            it.copy(stage = Mc3Stage.HOME, error = Mc3Error(localizedContext.getString(messageId), offerFolderPick, playAfterPick))
        }
    }

    fun failNotFound(titles: List<String>, playAfterPick: Boolean) {
        // At most five titles are listed; with seven found, the last two are left out of the
        // message.
        val names = titles.take(5).joinToString(", ")
        val message = if (titles.isEmpty()) localizedContext.getString(R.string.mc3_err_none_readable)
        else localizedContext.getString(R.string.mc3_err_not_found, names)
        _state.update { it.copy(stage = Mc3Stage.HOME, error = Mc3Error(message, true, playAfterPick)) }
    }

    private fun refreshFolderLabel() {
        viewModelScope.launch {
            val label = withContext(Dispatchers.IO) {
                // Only the first linked folder names the label.
                prefs.gamesFolders.firstOrNull()?.let { DocumentFile.fromTreeUri(ctx, it)?.name }
            }
            _state.update { it.copy(folderLabel = label) }
        }
    }

    override fun onCleared() {
        music.release()
        super.onCleared()
    }
}
