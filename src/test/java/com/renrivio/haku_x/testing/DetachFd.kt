package com.renrivio.haku_x.testing

import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowParcelFileDescriptor

/**
 * Robolectric's ParcelFileDescriptor cannot detach its descriptor (libcore's ownership calls are
 * not in the JVM). This hands over the real descriptor and keeps its file from being collected and
 * closed, as a detached descriptor stays open on a device (robolectric.properties applies it).
 */
@Implements(ParcelFileDescriptor::class)
class DetachFd : ShadowParcelFileDescriptor() {
    @Implementation
    protected fun detachFd(): Int = getFd().also { detached.add(this) }

    companion object {
        private val detached = mutableListOf<DetachFd>()
    }
}
