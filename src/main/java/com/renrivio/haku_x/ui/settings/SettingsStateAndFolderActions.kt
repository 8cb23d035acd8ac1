/*
 * Wraps the settings screen's Compose state holders in plain get and set functions and handles
 * adding, replacing and removing game folders. Folder picks share a replacing slot with the picker
 * result. pickReplacement or pickNewFolder writes the slot before launching the picker, and
 * handleFolderPicked reads and clears it when a result arrives. A picked folder is saved to
 * AppPrefs.gamesFolders first, and the on-screen folder list is then reloaded from prefs. Removal
 * only records the chosen Uri in a separate removing state.
 */
package com.renrivio.haku_x.ui.settings

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.renrivio.haku_x.R
import com.renrivio.haku_x.data.AppPrefs
import com.renrivio.haku_x.data.Storage
import com.renrivio.haku_x.data.Updates
import com.renrivio.haku_x.ui.common.DeleteButton

// Accessors for the settings screen's remembered state.
internal fun getUncapped(uncappedDelegate: MutableState<Boolean>): Boolean = uncappedDelegate.value

/**
 * Each setter assigns the holder's value directly, so Compose recomposes whatever read that state.
 */
internal fun setUncapped(uncappedDelegate: MutableState<Boolean>, value: Boolean) {
    uncappedDelegate.value = value
}

internal fun getAsyncShaders(asyncShadersDelegate: MutableState<Boolean>): Boolean = asyncShadersDelegate.value

internal fun setAsyncShaders(asyncShadersDelegate: MutableState<Boolean>, value: Boolean) {
    asyncShadersDelegate.value = value
}

internal fun getPrebuildShaders(prebuildShadersDelegate: MutableState<Boolean>): Boolean =
    prebuildShadersDelegate.value

internal fun setPrebuildShaders(prebuildShadersDelegate: MutableState<Boolean>, value: Boolean) {
    prebuildShadersDelegate.value = value
}

internal fun getShowFps(showFpsDelegate: MutableState<Boolean>): Boolean = showFpsDelegate.value

internal fun setShowFps(showFpsDelegate: MutableState<Boolean>, value: Boolean) {
    showFpsDelegate.value = value
}

internal fun getShowHitches(showHitchesDelegate: MutableState<Boolean>): Boolean = showHitchesDelegate.value

internal fun setShowHitches(showHitchesDelegate: MutableState<Boolean>, value: Boolean) {
    showHitchesDelegate.value = value
}

/**
 * MutableIntState keeps the scale as a primitive int and is written through intValue, not value.
 */
internal fun setScale(scaleDelegate: MutableIntState, value: Int) {
    scaleDelegate.intValue = value
}

internal fun getAspect(aspectDelegate: MutableState<String>): String = aspectDelegate.value

internal fun getFxaa(fxaaDelegate: MutableState<Boolean>): Boolean = fxaaDelegate.value

internal fun getUpscale(upscaleDelegate: MutableState<String>): String = upscaleDelegate.value

internal fun getUpscaleDialog(upscaleDialogDelegate: MutableState<Boolean>): Boolean = upscaleDialogDelegate.value

internal fun getFormat(formatDelegate: MutableState<String>): String = formatDelegate.value

internal fun getP480(p480Delegate: MutableState<Boolean>): Boolean = p480Delegate.value

internal fun getP720(p720Delegate: MutableState<Boolean>): Boolean = p720Delegate.value

internal fun getI1080(i1080Delegate: MutableState<Boolean>): Boolean = i1080Delegate.value

internal fun getPal60(pal60Delegate: MutableState<Boolean>): Boolean = pal60Delegate.value

internal fun getAvPack(avPackDelegate: MutableState<String>): String = avPackDelegate.value

internal fun getLanguage(languageDelegate: MutableState<String>): String = languageDelegate.value

internal fun getLanguageDialog(languageDialogDelegate: MutableState<Boolean>): Boolean =
    languageDialogDelegate.value

/**
 * The offset is nullable, and null is stored and returned as is.
 */
internal fun getClockOffset(clockOffsetDelegate: MutableState<Long?>): Long? = clockOffsetDelegate.value

internal fun getClockDialog(clockDialogDelegate: MutableState<Boolean>): Boolean = clockDialogDelegate.value

internal fun getUpdateChecking(updateCheckingDelegate: MutableState<Boolean>): Boolean =
    updateCheckingDelegate.value

internal fun getUpdateRelease(updateReleaseDelegate: MutableState<Updates.Release?>): Updates.Release? =
    updateReleaseDelegate.value

internal fun getFormatDialog(formatDialogDelegate: MutableState<Boolean>): Boolean = formatDialogDelegate.value

internal fun getCableDialog(cableDialogDelegate: MutableState<Boolean>): Boolean = cableDialogDelegate.value

internal fun getAspectDialog(aspectDialogDelegate: MutableState<Boolean>): Boolean = aspectDialogDelegate.value

internal fun getScaleDialog(scaleDialogDelegate: MutableState<Boolean>): Boolean = scaleDialogDelegate.value

/**
 * The theme arrives as a read-only State, so no setter for it exists here.
 */
internal fun getTheme(themeDelegate: State<String>): String = themeDelegate.value

internal fun getThemeDialog(themeDialogDelegate: MutableState<Boolean>): Boolean = themeDialogDelegate.value

internal fun setAspect(aspectDelegate: MutableState<String>, value: String) {
    aspectDelegate.value = value
}

internal fun setFxaa(fxaaDelegate: MutableState<Boolean>, value: Boolean) {
    fxaaDelegate.value = value
}

internal fun setUpscale(upscaleDelegate: MutableState<String>, value: String) {
    upscaleDelegate.value = value
}

internal fun setUpscaleDialog(upscaleDialogDelegate: MutableState<Boolean>, value: Boolean) {
    upscaleDialogDelegate.value = value
}

internal fun setFormat(formatDelegate: MutableState<String>, value: String) {
    formatDelegate.value = value
}

internal fun setP480(p480Delegate: MutableState<Boolean>, value: Boolean) {
    p480Delegate.value = value
}

internal fun setP720(p720Delegate: MutableState<Boolean>, value: Boolean) {
    p720Delegate.value = value
}

internal fun setI1080(i1080Delegate: MutableState<Boolean>, value: Boolean) {
    i1080Delegate.value = value
}

internal fun setPal60(pal60Delegate: MutableState<Boolean>, value: Boolean) {
    pal60Delegate.value = value
}

internal fun setAvPack(avPackDelegate: MutableState<String>, value: String) {
    avPackDelegate.value = value
}

internal fun setLanguage(languageDelegate: MutableState<String>, value: String) {
    languageDelegate.value = value
}

internal fun setLanguageDialog(languageDialogDelegate: MutableState<Boolean>, value: Boolean) {
    languageDialogDelegate.value = value
}

internal fun setClockOffset(clockOffsetDelegate: MutableState<Long?>, value: Long?) {
    clockOffsetDelegate.value = value
}

internal fun setClockDialog(clockDialogDelegate: MutableState<Boolean>, value: Boolean) {
    clockDialogDelegate.value = value
}

internal fun setUpdateChecking(updateCheckingDelegate: MutableState<Boolean>, value: Boolean) {
    updateCheckingDelegate.value = value
}

internal fun setUpdateRelease(updateReleaseDelegate: MutableState<Updates.Release?>, release: Updates.Release?) {
    updateReleaseDelegate.value = release
}

internal fun setFormatDialog(formatDialogDelegate: MutableState<Boolean>, value: Boolean) {
    formatDialogDelegate.value = value
}

internal fun setCableDialog(cableDialogDelegate: MutableState<Boolean>, value: Boolean) {
    cableDialogDelegate.value = value
}

internal fun setAspectDialog(aspectDialogDelegate: MutableState<Boolean>, value: Boolean) {
    aspectDialogDelegate.value = value
}

internal fun setScaleDialog(scaleDialogDelegate: MutableState<Boolean>, value: Boolean) {
    scaleDialogDelegate.value = value
}

internal fun setThemeDialog(themeDialogDelegate: MutableState<Boolean>, value: Boolean) {
    themeDialogDelegate.value = value
}

/**
 * A non-null value names the folder that the next picker result will replace. Null makes the
 * result an addition.
 */
internal fun getReplacing(replacingDelegate: MutableState<Uri?>): Uri? = replacingDelegate.value

internal fun setReplacing(replacingDelegate: MutableState<Uri?>, value: Uri?) {
    replacingDelegate.value = value
}

/**
 * The shown callers always assign a new list, built with map or +, and never change the current
 * one in place.
 */
internal fun getFolders(foldersDelegate: MutableState<List<Uri>>): List<Uri> = foldersDelegate.value

internal fun setFolders(foldersDelegate: MutableState<List<Uri>>, value: List<Uri>) {
    foldersDelegate.value = value
}

/**
 * Only records which folder was chosen; neither the folder list nor prefs change here.
 */
internal fun setRemoving(removingDelegate: MutableState<Uri?>, value: Uri?) {
    removingDelegate.value = value
}


/** Handles a chosen folder. A replace swaps the replaced folder in place; otherwise the folder
 *  is appended. The replaced folder's grant is released once it is no longer listed. */
internal fun handleFolderPicked(
    context: Context,
    prefs: AppPrefs,
    replacingDelegate: MutableState<Uri?>,
    foldersDelegate: MutableState<List<Uri>>,
    uri: Uri?
) {
    // The target is read before the slot is cleared, so this call still has it while the slot is
    // already reset, including when the picker returned nothing.
    val replacing = getReplacing(replacingDelegate)
    setReplacing(replacingDelegate, null)
    // A null uri means no folder was picked. The list and prefs stay as they were, and the pending
    // replace has already been dropped.
    if (uri != null) {
        // Permission for the new Uri is taken before it is written into the saved list.
        Storage.persistPermission(context, uri)
        // With folders [A, B] and replacing B, picking C gives [A, C], and every entry equal to B
        // is swapped. With no replace target the result is [A, B, C].
        prefs.gamesFolders = if (replacing != null) {
            getFolders(foldersDelegate).map { if (it == replacing) uri else it }
        } else {
            getFolders(foldersDelegate) + uri
        }
        // The state is refilled from what prefs returns after the write, not from the list built
        // above.
        setFolders(foldersDelegate, prefs.gamesFolders)

        // The check runs against the updated list. If B is replaced by B itself, B is still listed
        // and its permission is kept; if B is replaced by C, B's permission is released.
        if (replacing != null && replacing !in getFolders(foldersDelegate)) {
            Storage.releasePermission(context, replacing)
        }
    }
}


/** One folder's primary label. */
@Composable
internal fun FolderLabel(context: Context, f: Uri) {
    // The label is fetched from Storage on every recomposition; nothing is cached here.
    Text(text = Storage.folderLabel(context, f))
}


/** One folder's secondary line, telling where the folder lives. */
@Composable
internal fun FolderPlace(context: Context, f: Uri) {
    // Like the label, the place text is read from Storage each time this recomposes.
    Text(text = Storage.folderPlace(context, f))
}

/** Remove button for one folder; pressing it marks [f] as the folder being removed. */
@Composable
internal fun FolderRemoveButton(f: Uri, removing: MutableState<Uri?>) {
    // The click goes through removeFolder, which only sets the removing state.
    DeleteButton(
        onClick = { removeFolder(f, removing) },
        text = stringResource(R.string.settings_games_folder_remove)
    )
}

/**
 * Overwrites any earlier pending removal with f.
 */
internal fun removeFolder(f: Uri, removing: MutableState<Uri?>) {
    setRemoving(removing, f)
}

/** Re-picks a folder: the picker opens at [f] and its result replaces it. */
internal fun pickReplacement(
    f: Uri,
    pickFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    replacing: MutableState<Uri?>
) {
    // The target must be stored before launching, because handleFolderPicked reads it when the
    // result comes back. f is also the launcher's input, where the picker opens.
    setReplacing(replacing, f)
    pickFolder.launch(f)
}

/** Adds another folder; the picker opens at the last one. */
internal fun pickNewFolder(
    pickFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    replacing: MutableState<Uri?>,
    folders: MutableState<List<Uri>>
) {
    // Clearing first stops a leftover target from an earlier replace turning this pick into a
    // replace.
    setReplacing(replacing, null)
    // lastOrNull gives null for an empty list, so with no folders yet the picker launches with a
    // null input.
    pickFolder.launch(getFolders(folders).lastOrNull())
}
