package com.renrivio.haku_x.overlay

/**
 * One on-screen control: its centre and radius, whether it is shown, and its opacity.
 */
class ControlSpec(
    val id: ControlId,
    var cx: Float,
    var cy: Float,
    var radius: Float,
    var visible: Boolean = true,
    var opacity: Float = 0.6f,
)
