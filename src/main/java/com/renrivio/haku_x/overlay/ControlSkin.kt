package com.renrivio.haku_x.overlay

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

/**
 * The pictures the controls are drawn from.
 *
 * Pictures are raw resources, decoded once on a background thread and sampled down to a
 * bounded size. For every control there can be two pictures: the control itself, and the
 * control while it is held down. A control with no picture is left for the caller to draw.
 */
object ControlSkin {
    val images = ConcurrentHashMap<String, Bitmap>()
    private val lock = Any()

    @Volatile
    var loaded = false
        private set

    /** Names of picture files: resources raw/<name>, and <name>_pressed for the held
     *  look. The sticks have no picture of their own. */
    fun nameOf(id: ControlId): String? = when (id) {
        ControlId.A -> "mc3_btn_a"
        ControlId.B -> "mc3_btn_b"
        ControlId.X -> "mc3_btn_x"
        ControlId.Y -> "mc3_btn_y"
        ControlId.WHITE -> "mc3_btn_white"
        ControlId.BLACK -> "mc3_btn_black"
        ControlId.BACK -> "mc3_btn_back"
        ControlId.START -> "mc3_btn_start"
        ControlId.LEFT_TRIGGER -> "mc3_btn_lt"
        ControlId.RIGHT_TRIGGER -> "mc3_btn_rt"
        ControlId.LEFT_STICK_CLICK -> "mc3_btn_ls"
        ControlId.RIGHT_STICK_CLICK -> "mc3_btn_rs"
        ControlId.DPAD -> "mc3_dpad"
        ControlId.MENU -> "mc3_btn_menu"
        ControlId.LEFT_STICK, ControlId.RIGHT_STICK -> null
    }

    /** Longest side a decoded picture is sampled down to. */
    private const val MAX_SIDE = 512

    /** Decode every picture in the background; done() runs once they are ready (also when
     *  nothing is there). Safe to call again; reads the files once. */
    fun load(context: Context, done: () -> Unit) {
        // done() runs on the caller's thread here, but on the background thread otherwise, so
        // callers must not assume which thread.
        if (loaded) return done()
        val app = context.applicationContext
        Thread({
            // The lock plus the second check make concurrent calls read the files once; a caller
            // that finds loading under way waits here, then still gets done().
            synchronized(lock) {
                if (!loaded) {
                    try {
                        read(app)
                    } catch (e: Exception) {
                        // pictures are optional: a failure only costs the skin
                        Log.w("hakuX-skin", "control pictures could not be read", e)
                    }
                    loaded = true
                }
            }
            done()
        }, "mc3-control-skin").start()
    }

    fun read(context: Context) {
        val res = context.resources
        // The stick pictures have no ControlId name of their own, so they are added to the list by
        // hand.
        val names = ControlId.entries.mapNotNull { nameOf(it) } + "mc3_joystick_base" + "mc3_joystick_knob"
        for (name in names) {
            for (asset in listOf(name, "${name}_pressed")) {
                val id = res.getIdentifier(asset, "raw", context.packageName)
                // A missing resource yields 0; that picture is simply absent and the control falls
                // back.
                if (id == 0) continue
                decode(res, id, asset)?.let { images[asset] = it }
            }
        }
    }

    fun decode(res: Resources, id: Int, name: String): Bitmap? = try {
        // bounds first, then a decode to the size actually needed
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        res.openRawResource(id).use { BitmapFactory.decodeStream(it, null, bounds) }
        // A stream that is not a picture leaves the bounds at zero or below; such a file is
        // skipped rather than decoded.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) null
        else {
            var sample = 1
            // Halves the decode until the longest side fits MAX_SIDE, keeping inSampleSize a power
            // of two; a 1500x1000 picture gives 1500/2=750, then 1500/4=375, so sample is 4.
            while (max(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
            res.openRawResource(id).use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                    inSampleSize = sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                })
            }
        }
    } catch (e: Exception) {
        Log.w("hakuX-skin", "picture $name could not be loaded", e)
        null
    } catch (e: OutOfMemoryError) {
        Log.w("hakuX-skin", "picture $name: out of memory", e)
        null
    }

    /**
     * Draw the control aspect-correctly (centred, contain-fit) at its place;
     * pressed selects the held-down picture. False when there is no picture for the control, so the
     * caller draws its own disc.
     */
    fun draw(c: Canvas, s: ControlSpec, pressed: Boolean, kx: Float, ky: Float): Boolean {
        // Until load has stored anything, every control falls back to the caller's own drawing.
        if (images.isEmpty()) return false
        val r = s.radius
        if (s.id.kind == ControlKind.STICK) {
            val base = images["mc3_joystick_base"] ?: return false
            val knob = images["mc3_joystick_knob"] ?: return false
            // the base plate
            fit(c, base, s.cx, s.cy, r, r)
            // the knob, slid off-centre by the stick's deflection
            val kr = r * 0.58f
            // The knob may travel this far from the centre; with r=100, kr is 58 and travel 56.5,
            // so at full deflection the knob overhangs the base edge by a little.
            val travel = r - kr * 0.75f
            val k = (if (pressed) images["mc3_joystick_knob_pressed"] else null) ?: knob
            fit(c, k, s.cx + kx * travel, s.cy + ky * travel, kr * 1.1f, kr * 1.1f)
            return true
        }
        val name = nameOf(s.id) ?: return false
        val twin = if (pressed) images["${name}_pressed"] else null
        val img = twin ?: images[name] ?: return false
        // a press without its own picture shrinks the image slightly
        val nudge = if (pressed && twin == null) 0.94f else 1f
        val (hw, hh) = halfSize(s.id.kind, r)
        fit(c, img, s.cx, s.cy, hw * nudge, hh * nudge)
        return true
    }

    /** The control's half-size in each direction for its kind. The stick's knob is drawn by
     *  [draw] itself. */
    fun halfSize(kind: ControlKind, r: Float): Pair<Float, Float> {
        val hw: Float
        val hh: Float
        when (kind) {
            ControlKind.TRIGGER -> {
                hw = r * 1.05f
                hh = r * 0.82f
            }

            ControlKind.PILL -> {
                hw = r * 1.65f
                hh = r * 0.83f
            }

            ControlKind.DPAD -> {
                hw = r
                hh = r
            }

            else -> {
                hw = r * 1.13f
                hh = r * 1.13f
            }
        }
        return hw to hh
    }

    /**
     * Shared scratch rectangles and paint avoid allocating per frame; fit is therefore meant for
     * one drawing thread at a time.
     */
    private val src = Rect()
    private val dst = RectF()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /** Contain-fit the picture into the 2*hw x 2*hh box at cx,cy. */
    fun fit(c: Canvas, img: Bitmap, cx: Float, cy: Float, hw: Float, hh: Float) {
        val iw = img.width.toFloat()
        val ih = img.height.toFloat()
        // The smaller of the two ratios keeps the aspect; a 200x100 picture in a 100x100 box
        // scales by 0.5 to 100x50.
        val scale = minOf(2f * hw / iw, 2f * hh / ih)
        val w = iw * scale
        val h = ih * scale
        src.set(0, 0, img.width, img.height)
        dst.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
        c.drawBitmap(img, src, dst, paint)
    }
}
