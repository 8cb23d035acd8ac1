package com.renrivio.haku_x.input

import android.view.InputEvent

/**
 * One process-wide hook that sees the launcher's key and motion events before the UI does
 * (the mapping screen listens to a pad through it). The listener returns true to consume.
 */
object InputCapture {
    @JvmField
    var listener: ((InputEvent) -> Boolean)? = null

    fun setListener(l: ((InputEvent) -> Boolean)?) {
        listener = l
    }

    fun dispatch(event: InputEvent): Boolean = listener?.invoke(event) ?: false
}
