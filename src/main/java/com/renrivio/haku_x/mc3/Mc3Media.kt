package com.renrivio.haku_x.mc3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun rememberRawImage(name: String): ImageBitmap? {
    val context = LocalContext.current.applicationContext
    // Starts from the cached bitmap so a cached image shows without
    // waiting for the IO load.
    val initial = Mc3Assets.cached(name)
    // Keyed on name, so a new name restarts loading from the initial value.
    val image by produceState(initial, name) {
        // The state outlives a change of name, so it starts again from this name's cached image.
        value = initial
        // Loads only when the cache had nothing, keeping the decode off the main thread.
        if (value == null) value = withContext(Dispatchers.IO) {
            Mc3Assets.load(context, name)
        }
    }
    return image
}
