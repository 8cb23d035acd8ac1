/*
 * Decodes raw-resource images by name, downsampled so the longer side stays at most 2048 pixels,
 * and caches them in an LRU keyed by name. load checks the cache, then reads the bounds, then
 * decodes; failures return null.
 */
package com.renrivio.haku_x.mc3

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.LruCache

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import kotlin.math.max

object Mc3Assets {
    /**
     * Capacity is in KB: a sixth of the heap, at least 8 MB. sizeOf must report in the same unit,
     * counting 4 bytes per pixel.
     */
    private val cache = object : LruCache<String, ImageBitmap>(
        (Runtime.getRuntime().maxMemory() / 1024 / 6).toInt().coerceAtLeast(8 * 1024),
    ) {
        override fun sizeOf(key: String, value: ImageBitmap) =
            value.width * value.height * 4 / 1024
    }

    fun rawId(context: Context, name: String): Int =
        context.resources.getIdentifier(name, "raw", context.packageName)

    fun has(context: Context, name: String): Boolean = rawId(context, name) != 0

    fun cached(name: String): ImageBitmap? = cache.get(name)

    fun load(context: Context, name: String): ImageBitmap? {
        cache.get(name)?.let { return it }
        val id = rawId(context, name).takeIf { it != 0 } ?: return null
        return try {
            val resources = context.resources
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resources.openRawResource(id).use { BitmapFactory.decodeStream(it, null, bounds) }
            // A zero size means the bounds pass could not read the data as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

            var sample = 1
            // Halves the image until its longer side fits: 5000 px gives 2500, then 1250, so
            // sample ends at 4.
            while (max(bounds.outWidth, bounds.outHeight) / sample > 2_048) {
                sample *= 2
            }
            val options = BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            // The stream is reopened because the bounds pass consumed the first one.
            val bitmap = resources.openRawResource(id).use {
                BitmapFactory.decodeStream(it, null, options)
            } ?: return null
            bitmap.asImageBitmap().also { cache.put(name, it) }
        } catch (error: Exception) {
            Log.w("hakuX-mc3", "image $name could not be loaded", error)
            null
        } catch (error: OutOfMemoryError) {
            // Reached for OutOfMemoryError, which is an Error and so escapes the Exception catch
            // above.
            Log.w("hakuX-mc3", "image $name: out of memory", error)
            null
        }
    }
}
