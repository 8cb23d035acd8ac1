package com.renrivio.haku_x.mc3

import android.net.Uri

import com.renrivio.haku_x.data.Storage

/**
 * Persist access to a freshly picked folder and locate an install under it.
 */
internal suspend fun Mc3ViewModel.findInstallForPicked(uri: Uri): Mc3Install.Result {
    // Persist first so the grant is in place before the folder is searched.
    Storage.persistPermission(ctx, uri)
    return Mc3Install.find(ctx, listOf(uri), null)
}
