/*
 * Draws each on-screen controller control onto a Canvas from a ControlSpec (centre, radius, id)
 * using only shapes and gradients. draw first offers the control to ControlSkin; if that returns
 * false, it dispatches on the id's kind to one routine per kind. The FACE, GEM and CLICK routines,
 * and the first step of the STICK, DPAD and MENU routines, use the socket and jewel building
 * blocks. All routines share one fill/stroke Paint, one text Paint, a RectF and two Paths, so each
 * step sets the style, colour and shader it needs and clears shaders and spacing it changed. The
 * companion's reach gives per-kind touch radius multiples for picking the nearest control.
 */
package com.renrivio.haku_x.overlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import kotlin.math.hypot

/**
 * Paints every overlay control procedurally: no bitmaps and no input logic.
 * ABXY use coloured jewels, WHITE/BLACK light grey and black jewels, stick clicks a dark jewel.
 */
class ControlPainter {
    /**
     * Shared by every routine, so style, colour, stroke width, cap and shader carry over between
     * calls; each step sets what it uses and clears the shader after gradient fills.
     */
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Centre alignment makes the x passed to drawText the control centre; callers then add about
     * 0.35 × textSize to the baseline so the glyphs sit near the vertical centre.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    /**
     * Scratch geometry reused by every routine; its contents are only meaningful within the
     * routine that last set them.
     */
    private val rect = RectF()
    private val path = Path()
    private val bar = Path()

    /**
     * Three gradient stops: light for the lit highlight, base for the body, dark for the rim and
     * ring.
     */
    private class Jewel(val light: Int, val base: Int, val dark: Int)

    /**
     * Looked up with getValue by face and gem, which throws for an id missing here, so every FACE
     * or GEM control needs an entry.
     */
    private val jewels = mapOf(
        ControlId.A to Jewel(0xFF9BE07F.toInt(), 0xFF3E9F32.toInt(), 0xFF164D12.toInt()),
        ControlId.B to Jewel(0xFFFF8A7A.toInt(), 0xFFD12A22.toInt(), 0xFF5E0C08.toInt()),
        ControlId.X to Jewel(0xFF8CC4FF.toInt(), 0xFF1F6FD0.toInt(), 0xFF0A2F66.toInt()),
        ControlId.Y to Jewel(0xFFFFEE8F.toInt(), 0xFFF2BE12.toInt(), 0xFF7A5A00.toInt()),
        ControlId.WHITE to Jewel(0xFFFFFFFF.toInt(), 0xFFDADADA.toInt(), 0xFF8A8A8A.toInt()),
        ControlId.BLACK to Jewel(0xFF6A6A6A.toInt(), 0xFF262626.toInt(), 0xFF000000.toInt()),
    )
    /**
     * One palette shared by all CLICK controls regardless of id.
     */
    private val clickJewel = Jewel(0xFF6E6E6E.toInt(), 0xFF2E2E2E.toInt(), 0xFF0C0C0C.toInt())

    /**
     * [kx],[ky] are the knob deflection used by STICK; [dpad] holds the pressed direction bits for DPAD.
     */
    fun draw(c: Canvas, s: ControlSpec, pressed: Boolean, kx: Float = 0f, ky: Float = 0f, dpad: Int = 0) {
        // A skin can take over drawing a control; otherwise fall back to the procedural art below.
        if (ControlSkin.draw(c, s, pressed, kx, ky)) return
        // Exhaustive over ControlKind; only stick receives the knob deflection and only dpad the
        // direction bits.
        when (s.id.kind) {
            ControlKind.FACE -> face(c, s, pressed)
            ControlKind.GEM -> gem(c, s, pressed)
            ControlKind.CLICK -> click(c, s, pressed)
            ControlKind.MENU -> menu(c, s, pressed)
            ControlKind.PILL -> pill(c, s, pressed)
            ControlKind.STICK -> stick(c, s, kx, ky)
            ControlKind.DPAD -> dpad(c, s, dpad)
            ControlKind.TRIGGER -> trigger(c, s, pressed)
        }
    }

    // ---- building blocks ----

    /** Flush, transparent "hole" in the HUD where the control sits (no raised bezel). */
    private fun socket(c: Canvas, cx: Float, cy: Float, r: Float, fill: Int = 150) {
        // Clears any gradient left by an earlier draw so the plain colour below is used.
        p.shader = null
        p.style = Paint.Style.FILL
        // Default alpha 150; stick and dpad pass 45 for a fainter well.
        p.color = Color.argb(fill, 10, 10, 10)
        c.drawCircle(cx, cy, r, p)
        p.style = Paint.Style.STROKE
        // Stroke is 3% of the radius with a 2 px floor, e.g. r = 40 gives 1.2, so 2 px is used.
        p.strokeWidth = maxOf(2f, r * 0.03f)
        p.color = Color.argb(80, 255, 255, 255)
        c.drawCircle(cx, cy, r, p)
    }

    /** Round jewel: radial body lit from the top-left, a darker ring and a glassy highlight cap. */
    private fun jewel(c: Canvas, cx: Float, cy: Float, r0: Float, j: Jewel, pressed: Boolean) {
        // Pressed shrinks the jewel by 6%, e.g. r0 = 50 draws at 47.
        val r = if (pressed) r0 * 0.94f else r0
        p.style = Paint.Style.FILL
        // The gradient centre sits up and left of the jewel and spans 1.45r, so the dark stop
        // falls beyond the lower-right edge; pressed replaces the light stop with base, flattening
        // the shine.
        shade(RadialGradient(cx - r * 0.35f, cy - r * 0.4f, r * 1.45f,
            intArrayOf(if (pressed) j.base else j.light, j.base, j.dark),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP))
        c.drawCircle(cx, cy, r, p); p.shader = null
        // dark ring
        p.style = Paint.Style.STROKE; p.strokeWidth = r * 0.06f
        // Ring radius 0.97r with width 0.06r spans 0.94r to 1.0r, keeping the stroke inside the
        // body.
        p.color = withAlpha(j.dark, 200); c.drawCircle(cx, cy, r * 0.97f, p)
        // glassy highlight cap
        rect.set(cx - r * 0.55f, cy - r * 0.84f, cx + r * 0.55f, cy - r * 0.16f)
        // Highlight oval runs from 0.84r to 0.16r above centre and is 1.1r wide.
        p.style = Paint.Style.FILL
        // Gradients use canvas coordinates, so the stops are placed at the oval's absolute top and
        // bottom.
        shade(LinearGradient(0f, rect.top, 0f, rect.bottom,
            Color.argb(if (pressed) 60 else 150, 255, 255, 255),
            Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP))
        c.drawOval(rect, p); p.shader = null
    }

    // ---- control kinds ----

    private fun face(c: Canvas, s: ControlSpec, pressed: Boolean) {
        val j = jewels.getValue(s.id)
        // FACE sockets are 1.13r; gem and click use 1.15r.
        socket(c, s.cx, s.cy, s.radius * 1.13f)
        jewel(c, s.cx, s.cy, s.radius, j, pressed)
        text.textSize = s.radius * 0.95f
        // E.g. radius 40 gives textSize 38 and a baseline 13.3 px below the centre.
        val ty = s.cy + text.textSize * 0.35f            // text baseline (px)
        text.color = Color.argb(90, 255, 255, 255)
        // A faint white copy 0.05r lower shows under the dark label drawn next, giving an engraved
        // look.
        c.drawText(s.id.label, s.cx, ty + s.radius * 0.05f, text)   // offset highlight
        text.color = withAlpha(j.dark, 215)
        c.drawText(s.id.label, s.cx, ty, text)
    }

    private fun gem(c: Canvas, s: ControlSpec, pressed: Boolean) {
        socket(c, s.cx, s.cy, s.radius * 1.15f)
        jewel(c, s.cx, s.cy, s.radius, jewels.getValue(s.id), pressed)
    }

    private fun click(c: Canvas, s: ControlSpec, pressed: Boolean) {    // stick click (dark glass)
        socket(c, s.cx, s.cy, s.radius * 1.15f)
        jewel(c, s.cx, s.cy, s.radius, clickJewel, pressed)
        text.textSize = s.radius * 0.7f
        text.color = Color.argb(220, 230, 230, 230)
        c.drawText(s.id.label, s.cx, s.cy + text.textSize * 0.35f, text)
    }

    private fun pill(c: Canvas, s: ControlSpec, pressed: Boolean) {
        // Half-width 1.5r and half-height 0.68r; e.g. r = 40 gives 60 × 27.2, and corner radius hh
        // makes fully rounded ends.
        val r = s.radius; val hw = r * 1.5f; val hh = r * 0.68f
        // dark plinth behind the pill
        rect.set(s.cx - hw - r * 0.15f, s.cy - hh - r * 0.15f, s.cx + hw + r * 0.15f, s.cy + hh + r * 0.15f)
        p.shader = null
        // The plinth is 0.15r larger on every side and its corner radius grows by the same amount,
        // keeping it concentric with the pill.
        p.style = Paint.Style.FILL; p.color = Color.argb(150, 10, 10, 10); c.drawRoundRect(rect, hh + r * 0.15f, hh + r * 0.15f, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = maxOf(2f, r * 0.04f); p.color = Color.argb(80, 255, 255, 255)
        c.drawRoundRect(rect, hh + r * 0.15f, hh + r * 0.15f, p)
        rect.set(s.cx - hw, s.cy - hh, s.cx + hw, s.cy + hh)
        p.style = Paint.Style.FILL
        shade(LinearGradient(0f, rect.top, 0f, rect.bottom,
            if (pressed) 0xFF2A2A2A.toInt() else 0xFF505050.toInt(), 0xFF0E0E0E.toInt(), Shader.TileMode.CLAMP))
        c.drawRoundRect(rect, hh, hh, p)
        rect.set(s.cx - hw * 0.7f, s.cy - hh * 0.85f, s.cx + hw * 0.7f, s.cy - hh * 0.1f)
        shade(LinearGradient(0f, rect.top, 0f, rect.bottom,
            Color.argb(if (pressed) 30 else 90, 255, 255, 255), Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP))
        c.drawOval(rect, p); p.shader = null
        text.textSize = r * 0.5f
        // Set on the shared text paint and reset to 0 after drawing so other labels are
        // unaffected.
        text.letterSpacing = 0.08f
        // Pressed dims the label to grey 170 at alpha 200, from 225 at alpha 230.
        text.color = Color.argb(if (pressed) 200 else 230, if (pressed) 170 else 225, if (pressed) 170 else 225, if (pressed) 170 else 225)
        c.drawText(s.id.label, s.cx, s.cy + text.textSize * 0.36f, text)
        text.letterSpacing = 0f
    }

    private fun stick(c: Canvas, s: ControlSpec, kx: Float, ky: Float) {
        val r = s.radius
        socket(c, s.cx, s.cy, r, fill = 45)   // orbit socket
        val kr = r * 0.58f
        // With kr = 0.58r, range = r − 0.435r = 0.565r; kx = 1 puts the knob centre 0.565r right,
        // its edge at 1.145r. No clamping here, so larger deflections move the knob further.
        val range = r - kr * 0.75f        // knob travel from center at full deflection
        val cx = s.cx + kx * range
        val cy = s.cy + ky * range

        p.style = Paint.Style.FILL
        // contact shadow
        shade(RadialGradient(cx, cy, kr * 1.2f,
            intArrayOf(Color.argb(110, 0, 0, 0), Color.argb(110, 0, 0, 0), Color.argb(0, 0, 0, 0)),
            floatArrayOf(0f, 0.8f, 1f), Shader.TileMode.CLAMP))
        // Shadow stays solid to 0.8 of 1.2kr, then fades to clear at its edge.
        c.drawCircle(cx, cy, kr * 1.2f, p)
        // dark glass cap
        shade(LinearGradient(0f, cy - kr, 0f, cy + kr,
            intArrayOf(0xFF5E5E5E.toInt(), 0xFF323232.toInt(), 0xFF161616.toInt()),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP))
        c.drawCircle(cx, cy, kr, p)
        // black dish
        val d = kr * 0.74f
        shade(LinearGradient(0f, cy - d, 0f, cy + d, 0xFF1C1C1C.toInt(), 0xFF3A3A3A.toInt(), Shader.TileMode.CLAMP))
        c.drawCircle(cx, cy, d, p)
        p.shader = null
        // crosshair
        p.style = Paint.Style.STROKE; p.strokeCap = Paint.Cap.ROUND; p.strokeWidth = kr * 0.07f
        p.color = 0xFF121212.toInt()
        // Four segments along the AXES directions from 0.2kr to 0.6kr, leaving a gap at the
        // centre.
        for ((dx, dy) in AXES) c.drawLine(cx + dx * kr * 0.2f, cy + dy * kr * 0.2f, cx + dx * kr * 0.6f, cy + dy * kr * 0.6f, p)
        // Restores the default cap on the shared paint.
        p.strokeCap = Paint.Cap.BUTT
    }

    private fun dpad(c: Canvas, s: ControlSpec, bits: Int) {
        val r = s.radius
        socket(c, s.cx, s.cy, r, fill = 45)
        val cx = s.cx; val cy = s.cy
        val arm = r * 0.29f           // half arm width
        val reach = r * 0.84f         // arm extent from center

        // Vertical and horizontal rounded bars; e.g. r = 50 gives arm 14.5 and reach 42.
        path.reset(); path.addRoundRect(cx - arm, cy - reach, cx + arm, cy + reach, arm * 0.85f, arm * 0.85f, Path.Direction.CW)
        bar.reset(); bar.addRoundRect(cx - reach, cy - arm, cx + reach, cy + arm, arm * 0.85f, arm * 0.85f, Path.Direction.CW)
        // Union writes the cross shape into path; bar is only scratch.
        path.op(bar, Path.Op.UNION)

        // drop shadow
        p.style = Paint.Style.FILL; p.shader = null
        p.color = Color.argb(140, 0, 0, 0)
        // save/translate/restore shifts just the shadow 5% of r downward.
        c.save(); c.translate(0f, r * 0.05f); c.drawPath(path, p); c.restore()

        // base body
        shade(LinearGradient(0f, cy - reach, 0f, cy + reach, 0xFF575757.toInt(), 0xFF1C1C1C.toInt(), Shader.TileMode.CLAMP))
        c.drawPath(path, p)

        // directional relief: combined held-direction vector tilts a light→dark split across the cross
        var dx = 0f; var dy = 0f
        // Sums unit vectors of set bits, e.g. bits 9 (up and right) give (1, −1), length √2, unit
        // (0.707, −0.707); up and down together cancel to zero and skip the relief.
        for ((bit, ux, uy) in DIRS) if (bits and bit != 0) { dx += ux; dy += uy }
        val len = hypot(dx, dy)
        if (len > 0f) {
            val ux = dx / len; val uy = dy / len
            c.save(); c.clipPath(path)
            // Dark at the held end fading to clear by the middle, then a hard switch at the
            // duplicated 0.5 stop to white rising toward the far end; clipping confines the full
            // square fill to the cross.
            shade(LinearGradient(cx + ux * reach, cy + uy * reach, cx - ux * reach, cy - uy * reach,
                intArrayOf(Color.argb(200, 0, 0, 0), Color.argb(0, 0, 0, 0), Color.argb(0, 255, 255, 255), Color.argb(70, 255, 255, 255)),
                floatArrayOf(0f, 0.5f, 0.5f, 1f), Shader.TileMode.CLAMP))
            c.drawRect(cx - reach, cy - reach, cx + reach, cy + reach, p)
            c.restore()
        }
        p.shader = null
        // border + center dish
        p.style = Paint.Style.STROKE; p.strokeWidth = maxOf(1.5f, r * 0.02f); p.color = Color.argb(150, 0, 0, 0)
        c.drawPath(path, p)
        val d = arm * 0.75f
        p.style = Paint.Style.FILL
        shade(LinearGradient(0f, cy - d, 0f, cy + d, 0xFF1A1A1A.toInt(), 0xFF383838.toInt(), Shader.TileMode.CLAMP))
        c.drawCircle(cx, cy, d, p)
        p.shader = null
    }

    private fun trigger(c: Canvas, s: ControlSpec, pressed: Boolean) {
        val r = s.radius
        // Any trigger id other than RIGHT_TRIGGER takes the left-hand shape.
        val isRight = s.id == ControlId.RIGHT_TRIGGER
        val hw = r * 1.05f; val hh = r * 0.82f
        rect.set(s.cx - hw, s.cy - hh, s.cx + hw, s.cy + hh)
        val outer = r * 0.95f; val inner = r * 0.32f
        // right trigger gets the large arc on its top-right corner, left trigger on its top-left
        val radii = if (isRight)
            // Each corner takes an (x, y) radius pair, so indices 2–3 are the top-right corner.
            floatArrayOf(inner, inner, outer, outer, inner, inner, inner, inner)   // top-L,top-R,bot-R,bot-L
        else
            floatArrayOf(outer, outer, inner, inner, inner, inner, inner, inner)
        path.reset(); path.addRoundRect(rect, radii, Path.Direction.CW)

        p.shader = null
        p.style = Paint.Style.FILL; p.color = Color.argb(150, 10, 10, 10)
        // Shadow offset 8% of r below the body.
        c.save(); c.translate(0f, r * 0.08f); c.drawPath(path, p); c.restore()
        shade(LinearGradient(0f, rect.top, 0f, rect.bottom,
            if (pressed) 0xFF7A7A7A.toInt() else 0xFF545454.toInt(),
            if (pressed) 0xFF2E2E2E.toInt() else 0xFF1A1A1A.toInt(), Shader.TileMode.CLAMP))
        c.drawPath(path, p); p.shader = null
        p.style = Paint.Style.STROKE; p.strokeWidth = maxOf(2f, r * 0.03f); p.color = Color.argb(90, 255, 255, 255)
        c.drawPath(path, p)
        text.textSize = r * 0.8f
        text.color = Color.argb(225, 235, 235, 235)
        c.drawText(s.id.label, s.cx, s.cy + text.textSize * 0.35f, text)
    }

    private fun menu(c: Canvas, s: ControlSpec, pressed: Boolean) {
        val r = s.radius
        socket(c, s.cx, s.cy, r * 1.1f)
        p.style = Paint.Style.FILL
        shade(RadialGradient(s.cx - r * 0.3f, s.cy - r * 0.35f, r * 1.4f,
            intArrayOf(0xFF3E3E3E.toInt(), 0xFF101010.toInt(), 0xFF000000.toInt()),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP))
        c.drawCircle(s.cx, s.cy, r, p)
        val d = r * 0.38f
        // Diagonal gradient across the inner disc from light to dark green.
        shade(LinearGradient(s.cx - d, s.cy - d, s.cx + d, s.cy + d,
            0xFFC6EE7A.toInt(), 0xFF3A8F1C.toInt(), Shader.TileMode.CLAMP))
        c.drawCircle(s.cx, s.cy, d, p)
        p.shader = null
        // top glass cap
        rect.set(s.cx - r * 0.6f, s.cy - r * 0.88f, s.cx + r * 0.6f, s.cy - r * 0.2f)
        shade(LinearGradient(0f, rect.top, 0f, rect.bottom,
            Color.argb(110, 255, 255, 255), Color.argb(0, 255, 255, 255), Shader.TileMode.CLAMP))
        c.drawOval(rect, p); p.shader = null
        // MENU does not shrink when pressed; a translucent white wash over the whole disc shows
        // the press instead.
        if (pressed) { p.color = Color.argb(70, 255, 255, 255); c.drawCircle(s.cx, s.cy, r, p) }
    }

    // ---- helpers ----

    private fun shade(shader: Shader) {
        p.style = Paint.Style.FILL
        p.color = Color.BLACK   // opaque base color so the paint's alpha doesn't dim the shader
        p.shader = shader
    }

    /**
     * Replaces the top byte with a, e.g. a = 200 on 0xFF164D12 gives 0xC8164D12.
     */
    private fun withAlpha(color: Int, a: Int) = (a shl 24) or (color and 0x00FFFFFF)

    companion object {
        // Unit vectors up, down, left, right, used for the stick crosshair arms.
        private val AXES = listOf(0f to -1f, 0f to 1f, -1f to 0f, 1f to 0f)
        // (direction bit, x, y): up, down, left, right
        private val DIRS = listOf(Triple(1, 0f, -1f), Triple(2, 0f, 1f),
            Triple(4, -1f, 0f), Triple(8, 1f, 0f))

        /** Per-kind touch reach multiple (× radius), used to pick the thumb's nearest control. */
        fun reach(kind: ControlKind) = when (kind) {
            // The pill's body extends 1.5 radii horizontally, so its multiple is the largest; the
            // when is exhaustive, so a new kind needs a value here.
            ControlKind.PILL -> 1.6f
            ControlKind.FACE -> 1.15f
            ControlKind.TRIGGER -> 1.3f
            ControlKind.STICK -> 1.05f
            ControlKind.DPAD -> 1.1f
            ControlKind.CLICK -> 1.3f
            ControlKind.MENU -> 1.2f
            ControlKind.GEM -> 1.25f
        }
    }
}
