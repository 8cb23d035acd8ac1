package com.renrivio.haku_x.mc3

import android.net.Uri

import com.renrivio.haku_x.data.Storage

/**
 * Store the chosen games folder and game path, marking setup complete. The previous folder's grant is
 * released when it is no longer among the games folders. Returns the placement hint for the active folder.
 */
internal suspend fun Mc3ViewModel.commitFolderAndPath(folder: Uri?, gamePath: String): String? {
    if (folder != null) {
        val previous = prefs.gamesFolderUri
        prefs.gamesFolderUri = folder
        prefs.setupComplete = true
        // Release only when the old folder was replaced and is not still listed in gamesFolders,
        // since a listed entry still needs its grant.
        if (previous != null && previous != folder && previous !in prefs.gamesFolders) {
            Storage.releasePermission(ctx, previous)
        }
    }
    prefs.mc3GamePath = gamePath
    // With a null folder the stored folder is unchanged, so the hint still describes it.
    return prefs.gamesFolderUri?.let { Storage.folderPlace(ctx, it) }
}
