package com.renrivio.haku_x.overlay

/** One floating control's layout: center position, radius and visibility. */
class ControlSpec(
    val id: ControlId,
    var cx: Float,
    var cy: Float,
    var radius: Float,
    var visible: Boolean = true,
    /** Resting opacity in 0.1..1.0. */
    var opacity: Float = 0.6f,
) {
    /**
     * Compares squared distances, so no square root is needed; points on the rim count as inside.
     */
    fun contains(x: Float, y: Float): Boolean {
        val dx = x - cx
        val dy = y - cy
        return dx * dx + dy * dy <= radius * radius
    }
}

/** Canvas-pixel positions and sizes of every control. */
internal class OverlayLayout(val controls: Map<ControlId, ControlSpec>) {
    /**
     * getValue throws when the id is missing; layouts built by defaults hold every ControlId.
     */
    operator fun get(id: ControlId): ControlSpec = controls.getValue(id)
}
