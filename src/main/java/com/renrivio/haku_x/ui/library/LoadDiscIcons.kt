/*
 * Wraps the view model's icon loading for a uri-keyed disc info map as a suspend function that
 * takes a coroutine scope.
 */
package com.renrivio.haku_x.ui.library

import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import com.renrivio.haku_x.data.DiscInfo
import kotlinx.coroutines.CoroutineScope

/** Loads the icons for the collected disc info. */
class LoadDiscIcons(
    private val model: LibraryViewModel,
    private val info: HashMap<Uri, DiscInfo>,
) : suspend (CoroutineScope) -> Map<Uri, ImageBitmap> {
    /**
     * Passes the map straight to loadIcons and returns its result.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<Uri, ImageBitmap> = model.loadIcons(info)
}
