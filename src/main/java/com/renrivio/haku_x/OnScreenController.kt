package com.renrivio.haku_x

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.renrivio.haku_x.overlay.ControlId
import com.renrivio.haku_x.overlay.ControlKind
import com.renrivio.haku_x.overlay.ControlPainter
import com.renrivio.haku_x.overlay.ControlSkin
import com.renrivio.haku_x.overlay.ControlSpec
import com.renrivio.haku_x.overlay.EditorNoir
import com.renrivio.haku_x.overlay.OverlayLayout
import com.renrivio.haku_x.overlay.OverlayStore
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * The touch pad over the game: draws the controls of the saved layout and turns touches into
 * button and stick events for a [ControllerListener]. A drag on free space turns the camera
 * (touch look); in edit mode the controls are selected and dragged instead.
 */
class OnScreenController(context: Context) : View(context) {

    enum class Button {
        A, B, X, Y, BLACK, WHITE, LEFT_TRIGGER, RIGHT_TRIGGER,
        DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT,
        START, BACK, LEFT_STICK_BUTTON, RIGHT_STICK_BUTTON,
    }

    enum class Stick { LEFT, RIGHT }

    /** Stick values are -1..1 with +y towards the bottom of the screen. */
    interface ControllerListener {
        fun onButtonPressed(button: Button)
        fun onButtonReleased(button: Button)
        fun onStickMoved(stick: Stick, x: Float, y: Float)
    }

    /** One finger: the control it holds (null for touch look) and where it started. */
    private class Touch(val id: ControlId?, val ox: Float, val oy: Float) {
        var x = ox
        var y = oy
        var kx = 0f
        var ky = 0f
        var dpad = 0
        var floating = false
    }

    private val painter = ControlPainter()
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = EditorNoir.AMBER
    }
    private val density = resources.displayMetrics.density

    private var layout: OverlayLayout? = null
    private var defaults: OverlayLayout? = null
    private var listener: ControllerListener? = null
    private var menuTapped: (() -> Unit)? = null
    private var drawGate: (Long) -> Boolean = { true }
    private var selectionChanged: (() -> Unit)? = null
    private var layoutChanged: (() -> Unit)? = null

    private var touchLook = false
    private var lookSensitivity = 10f
    private var floatingMove = false
    private var minimal = false
    private var jewelHidden = false
    private var editing = false
    private var selected: ControlId? = null

    private val touches = HashMap<Int, Touch>()
    private val scratch = ControlSpec(ControlId.LEFT_STICK, 0f, 0f, 0f)

    // Edit mode drags one control with the first finger.
    private var dragPointer = -1
    private var dragX = 0f
    private var dragY = 0f
    private var dragged = false

    private var wantedSince = 0L
    private val redraw = Runnable { requestRedraw() }

    // Touch look holds the right stick only while the finger keeps moving.
    private val lookRest = Runnable { listener?.onStickMoved(Stick.RIGHT, 0f, 0f) }

    init {
        // Pictures are optional; once read (or found absent) the pad is drawn again.
        ControlSkin.load(context) { post { requestRedraw() } }
    }

    fun setControllerListener(listener: ControllerListener) { this.listener = listener }
    fun setOnMenuButtonTapped(action: () -> Unit) { menuTapped = action }
    fun setDrawGate(gate: (Long) -> Boolean) { drawGate = gate }
    fun setTouchLook(on: Boolean) { touchLook = on }
    fun setLookSensitivity(value: Float) { lookSensitivity = value }
    fun setFloatingMove(on: Boolean) { floatingMove = on }
    fun setOnSelectionChanged(action: () -> Unit) { selectionChanged = action }
    fun setOnLayoutChanged(action: () -> Unit) { layoutChanged = action }

    fun setMinimal(on: Boolean) {
        if (minimal == on) return
        releaseAll()
        minimal = on
        requestRedraw()
    }

    fun setJewelHidden(hidden: Boolean) {
        jewelHidden = hidden
        requestRedraw()
    }

    fun setEditing(on: Boolean) {
        if (editing == on) return
        releaseAll()
        editing = on
        selected = null
        selectionChanged?.invoke()
        requestRedraw()
    }

    // ── Layout editing ──────────────────────────────────────────────────

    fun selectedControl(): ControlId? = selected

    fun isSelectedVisible(): Boolean = selected?.let { layout?.get(it)?.visible } ?: true

    fun toggleSelectedVisible() {
        val id = selected ?: return
        // The menu is the only way out of the game on a touch screen.
        if (id == ControlId.MENU) return
        val spec = layout?.get(id) ?: return
        spec.visible = !spec.visible
        changed()
    }

    /** Scales the selected control, or every control when none is selected. */
    fun resize(factor: Float) {
        val h = height.toFloat()
        for (spec in targets()) {
            spec.radius = (spec.radius * factor).coerceIn(OverlayStore.minRadius(h), OverlayStore.maxRadius(h))
        }
        changed()
    }

    fun changeOpacity(delta: Float) {
        for (spec in targets()) {
            // Rounded to hundredths so repeated steps land on whole percents.
            spec.opacity = ((spec.opacity + delta).coerceIn(0.1f, 1.0f) * 100f).roundToInt() / 100f
        }
        changed()
    }

    /** Size against the default layout, in percent; null when the controls differ. */
    fun scalePercent(): Int? {
        val base = defaults ?: return null
        return shared(targets().map { (it.radius / base[it.id].radius * 100f).roundToInt() })
    }

    fun opacityPercent(): Int? = shared(targets().map { (it.opacity * 100f).roundToInt() })

    fun resetLayout() {
        if (width == 0 || height == 0) return
        layout = OverlayStore.defaults(width.toFloat(), height.toFloat())
        changed()
    }

    /** Drops unsaved edits. */
    fun reloadLayout() {
        if (width == 0 || height == 0) return
        layout = OverlayStore.load(context, width.toFloat(), height.toFloat())
        changed()
    }

    fun saveLayout() {
        val l = layout ?: return
        OverlayStore.save(context, l, width.toFloat(), height.toFloat())
    }

    private fun targets(): List<ControlSpec> {
        val l = layout ?: return emptyList()
        return selected?.let { listOf(l[it]) } ?: l.controls.values.toList()
    }

    private fun shared(values: List<Int>): Int? = values.distinct().singleOrNull()

    private fun changed() {
        layoutChanged?.invoke()
        requestRedraw()
    }

    // ── Drawing ─────────────────────────────────────────────────────────

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w == 0 || h == 0) return
        releaseAll()
        layout = OverlayStore.load(context, w.toFloat(), h.toFloat())
        defaults = OverlayStore.defaults(w.toFloat(), h.toFloat())
        layoutChanged?.invoke()
    }

    /** Redraws now when the gate allows, else retries shortly (the gate gives way in time). */
    private fun requestRedraw() {
        if (wantedSince == 0L) wantedSince = SystemClock.uptimeMillis()
        removeCallbacks(redraw)
        if (drawGate(wantedSince)) {
            wantedSince = 0L
            invalidate()
        } else {
            postDelayed(redraw, GATE_RETRY_MS)
        }
    }

    /** Whether a control is on screen: minimal mode keeps only the menu jewel. */
    private fun shown(spec: ControlSpec): Boolean = when {
        editing -> true
        !spec.visible -> false
        spec.id == ControlId.MENU -> !jewelHidden
        else -> !minimal
    }

    override fun onDraw(canvas: Canvas) {
        val l = layout ?: return
        for (spec in l.controls.values) {
            if (!shown(spec)) continue
            val held = touches.values.filter { it.id == spec.id }
            // Hidden controls stay faintly visible while editing so they can be shown again.
            val alpha = if (editing && !spec.visible) 0.25f else spec.opacity
            val float = held.firstOrNull { it.floating }
            val s = if (float != null) scratch.also {
                copyTo(spec, it)
                it.cx = float.ox
                it.cy = float.oy
            } else spec
            val r = s.radius * 2f
            val save = canvas.saveLayerAlpha(s.cx - r, s.cy - r, s.cx + r, s.cy + r, (alpha * 255).roundToInt())
            val knob = held.firstOrNull()
            painter.draw(canvas, s, held.isNotEmpty(), knob?.kx ?: 0f, knob?.ky ?: 0f,
                held.fold(0) { bits, t -> bits or t.dpad })
            canvas.restoreToCount(save)
            if (editing && spec.id == selected) {
                ring.strokeWidth = 2f * density
                canvas.drawCircle(s.cx, s.cy, s.radius * ControlPainter.reach(spec.id.kind), ring)
            }
        }
    }

    private fun copyTo(from: ControlSpec, to: ControlSpec) {
        to.radius = from.radius
        to.visible = from.visible
        to.opacity = from.opacity
    }

    // ── Touch ───────────────────────────────────────────────────────────

    /** The shown control nearest to the point within its reach, measured in radii. */
    private fun hit(x: Float, y: Float): ControlId? {
        val l = layout ?: return null
        var best: ControlId? = null
        var bestD = Float.MAX_VALUE
        for (spec in l.controls.values) {
            if (!shown(spec)) continue
            val d = hypot(x - spec.cx, y - spec.cy) / (spec.radius * ControlPainter.reach(spec.id.kind))
            if (d <= 1f && d < bestD) {
                best = spec.id
                bestD = d
            }
        }
        return best
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (layout == null) return false
        return if (editing) editTouch(event) else playTouch(event)
    }

    private fun playTouch(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val i = e.actionIndex
                val t = begin(e.getX(i), e.getY(i)) ?: return touches.isNotEmpty()
                touches[e.getPointerId(i)] = t
            }
            MotionEvent.ACTION_MOVE -> for (i in 0 until e.pointerCount) {
                touches[e.getPointerId(i)]?.let { move(it, e.getX(i), e.getY(i)) }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                val i = e.actionIndex
                touches.remove(e.getPointerId(i))?.let { end(it, e.getX(i), e.getY(i), cancel = false) }
            }
            MotionEvent.ACTION_CANCEL -> releaseAll()
        }
        requestRedraw()
        return true
    }

    /** Starts what a finger put down here does, or null when it does nothing. */
    private fun begin(x: Float, y: Float): Touch? {
        val l = layout ?: return null
        val id = hit(x, y)
        val t = when {
            id != null -> Touch(id, l[id].cx, l[id].cy)
            // The floating move stick centres where the finger lands on the left half.
            floatingMove && x < width / 2f && shown(l[ControlId.LEFT_STICK]) &&
                touches.values.none { it.id == ControlId.LEFT_STICK } ->
                Touch(ControlId.LEFT_STICK, x, y).also { it.floating = true }
            touchLook -> Touch(null, x, y)
            else -> return null
        }
        buttonOf(t.id)?.let { listener?.onButtonPressed(it) }
        move(t, x, y)
        return t
    }

    private fun move(t: Touch, x: Float, y: Float) {
        val id = t.id
        if (id == null) {
            look(x - t.x, y - t.y)
        } else when (id.kind) {
            ControlKind.STICK -> {
                // The knob travels as far as the painter draws it, so it stays under the finger.
                val travel = layout!![id].radius * (1f - 0.58f * 0.75f)
                var kx = (x - t.ox) / travel
                var ky = (y - t.oy) / travel
                val len = hypot(kx, ky)
                if (len > 1f) { kx /= len; ky /= len }
                t.kx = kx
                t.ky = ky
                listener?.onStickMoved(stickOf(id), kx, ky)
            }
            ControlKind.DPAD -> setDpad(t, dpadBits(x - t.ox, y - t.oy, layout!![id].radius))
            else -> {}
        }
        t.x = x
        t.y = y
    }

    private fun end(t: Touch, x: Float, y: Float, cancel: Boolean) {
        val id = t.id
        when {
            id == null -> {
                removeCallbacks(lookRest)
                lookRest.run()
            }
            id.kind == ControlKind.STICK -> listener?.onStickMoved(stickOf(id), 0f, 0f)
            id.kind == ControlKind.DPAD -> setDpad(t, 0)
            id == ControlId.MENU -> if (!cancel && hit(x, y) == ControlId.MENU) menuTapped?.invoke()
            // Another finger on the same control keeps it held.
            else -> if (touches.values.none { it.id == id }) buttonOf(id)?.let { listener?.onButtonReleased(it) }
        }
    }

    private fun releaseAll() {
        val held = touches.values.toList()
        touches.clear()
        for (t in held) end(t, t.x, t.y, cancel = true)
        dragPointer = -1
    }

    /** A drag on free space: finger speed sets the right stick, scaled by the sensitivity. */
    private fun look(dx: Float, dy: Float) {
        if (dx == 0f && dy == 0f) return
        val k = lookSensitivity * LOOK_GAIN / density
        listener?.onStickMoved(Stick.RIGHT, (dx * k).coerceIn(-1f, 1f), (dy * k).coerceIn(-1f, 1f))
        removeCallbacks(lookRest)
        postDelayed(lookRest, LOOK_REST_MS)
    }

    private fun setDpad(t: Touch, bits: Int) {
        val before = t.dpad
        t.dpad = bits
        for ((bit, button) in DPAD) {
            val was = before and bit != 0
            val now = bits and bit != 0
            if (now && !was) listener?.onButtonPressed(button)
            if (was && !now) listener?.onButtonReleased(button)
        }
    }

    private fun editTouch(e: MotionEvent): Boolean {
        val l = layout ?: return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val id = hit(e.x, e.y)
                if (id != selected) {
                    selected = id
                    selectionChanged?.invoke()
                }
                dragPointer = e.getPointerId(0)
                dragX = e.x
                dragY = e.y
                dragged = false
                requestRedraw()
            }
            MotionEvent.ACTION_MOVE -> {
                val i = e.findPointerIndex(dragPointer)
                val spec = selected?.let { l[it] }
                if (i >= 0 && spec != null) {
                    spec.cx = (spec.cx + e.getX(i) - dragX).coerceIn(0f, width.toFloat())
                    spec.cy = (spec.cy + e.getY(i) - dragY).coerceIn(0f, height.toFloat())
                    dragX = e.getX(i)
                    dragY = e.getY(i)
                    dragged = true
                    requestRedraw()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragPointer = -1
                if (dragged) changed()
            }
        }
        return true
    }

    private fun stickOf(id: ControlId) = if (id == ControlId.LEFT_STICK) Stick.LEFT else Stick.RIGHT

    private fun buttonOf(id: ControlId?): Button? = when (id) {
        ControlId.A -> Button.A
        ControlId.B -> Button.B
        ControlId.X -> Button.X
        ControlId.Y -> Button.Y
        ControlId.WHITE -> Button.WHITE
        ControlId.BLACK -> Button.BLACK
        ControlId.BACK -> Button.BACK
        ControlId.START -> Button.START
        ControlId.LEFT_TRIGGER -> Button.LEFT_TRIGGER
        ControlId.RIGHT_TRIGGER -> Button.RIGHT_TRIGGER
        ControlId.LEFT_STICK_CLICK -> Button.LEFT_STICK_BUTTON
        ControlId.RIGHT_STICK_CLICK -> Button.RIGHT_STICK_BUTTON
        else -> null
    }

    private companion object {
        const val GATE_RETRY_MS = 16L
        const val LOOK_REST_MS = 50L
        // At sensitivity 10 a move of 10 dp between two touch events turns at full speed.
        const val LOOK_GAIN = 0.01f

        // The painter's direction bits (up, down, left, right) and their buttons.
        val DPAD = listOf(1 to Button.DPAD_UP, 2 to Button.DPAD_DOWN, 4 to Button.DPAD_LEFT, 8 to Button.DPAD_RIGHT)

        // Eight 45° sectors from the right, clockwise on screen (y points down).
        val SECTORS = intArrayOf(8, 8 or 2, 2, 2 or 4, 4, 4 or 1, 1, 1 or 8)

        /** Direction bits of a point on the d-pad; the middle fifth presses nothing. */
        fun dpadBits(dx: Float, dy: Float, r: Float): Int {
            if (hypot(dx, dy) < r * 0.2f) return 0
            val deg = Math.toDegrees(atan2(dy, dx).toDouble())
            return SECTORS[Math.floorMod((deg / 45.0).roundToInt(), 8)]
        }
    }
}
