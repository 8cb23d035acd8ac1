package com.renrivio.haku_x.testing

import android.content.res.AssetManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowArscAssetManager14

/**
 * Robolectric's asset listing gives every file below a folder as a path; Android gives the
 * folder's own entries. This keeps the first path part, as AssetManager.list does on a device
 * (robolectric.properties applies it to every test).
 */
@Implements(value = AssetManager::class, minSdk = 34)
class ChildAssets : ShadowArscAssetManager14() {
    companion object {
        private val list = org.robolectric.shadows.ShadowArscAssetManager10::class.java
            .getDeclaredMethod("nativeList", Long::class.javaPrimitiveType, String::class.java).apply { isAccessible = true }

        @JvmStatic
        @Implementation(methodName = "nativeList")
        protected fun nativeListChildren(ptr: Long, path: String): Array<String>? =
            (list.invoke(null, ptr, path) as Array<String>?)?.map { it.substringBefore('/') }?.distinct()?.toTypedArray()
    }
}
