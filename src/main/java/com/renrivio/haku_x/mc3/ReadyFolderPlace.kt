package com.renrivio.haku_x.mc3

import com.renrivio.haku_x.data.Storage

/** Placement hint for the first games folder that is ready, or null when none is. */
internal suspend fun Mc3ViewModel.readyFolderPlace(): String? {
    // The order of gamesFolders decides the winner; folders after the first ready one are not
    // checked.
    val ready = prefs.gamesFolders.firstOrNull { Storage.isFolderReady(ctx, it) }
    return ready?.let { Storage.folderPlace(ctx, it) }
}
