package com.renrivio.haku_x.overlay

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * A static blood stain.
 *
 * Built from drips, splats and droplets, all rasterized once into a cached bitmap sized to the bounds.
 */
internal class BloodDrawable(private val seed: Int = 0x7ae) : Drawable() {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var cache: Bitmap? = null
    private var alphaValue = 255

    /**
     * Any size change drops the bitmap so the next draw renders at the new size.
     */
    override fun onBoundsChange(bounds: Rect) {
        cache?.recycle()
        cache = null
    }

    override fun draw(canvas: Canvas) {
        val b = bounds
        // Below 8 px on either side nothing is drawn and no bitmap is built.
        if (b.width() < 8 || b.height() < 8) return
        val bmp = cache ?: render(b.width(), b.height()).also { cache = it }
        // Alpha is applied when drawing the cached bitmap, so setAlpha never triggers a re-render.
        paint.alpha = alphaValue
        canvas.drawBitmap(bmp, null, b, paint)
    }

    override fun setAlpha(alpha: Int) {
        alphaValue = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    // A stain has transparent areas around its blobs, so it is always translucent.
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private fun render(w: Int, h: Int): Bitmap {
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        // The fixed seed makes every render place the same stain, scaled to the new bounds.
        val rnd = Random(seed)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Widths and radii scale with the shorter side so the stain keeps its look on wide or tall
        // bounds.
        val s = minOf(w, h).toFloat()

        // dark red vignette toward the edges
        p.shader = RadialGradient(
            w / 2f, h / 2f, maxOf(w, h) * 0.72f,
            intArrayOf(0x00000000, 0x00000000, 0x77300000),
            floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP,
        )
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
        p.shader = null

        // gravity drips running down from the top edge
        val dripCount = (w / (s * 0.28f)).toInt().coerceIn(3, 9)
        // For example, w=1080, h=1920 gives s=1080 and 1080/302.4≈3.6, so 3 drips; the count is
        // clamped to 3..9.
        repeat(dripCount) {
            // Keeps each drip between 4% and 96% of the width.
            val dx = w * (0.04f + rnd.nextFloat() * 0.92f)
            val dropLen = h * (0.10f + rnd.nextFloat() * 0.34f)
            val dw = s * (0.014f + rnd.nextFloat() * 0.026f)
            drip(c, p, dx, dropLen, dw, rnd)
        }

        // splat blobs at fixed spots, each with its own relative size
        listOf(
            Triple(0.07f, 0.88f, 0.12f), Triple(0.94f, 0.10f, 0.10f), Triple(0.92f, 0.86f, 0.14f),
            Triple(0.04f, 0.12f, 0.08f), Triple(0.58f, 0.98f, 0.07f), Triple(0.30f, 0.01f, 0.06f),
        ).forEach { (ax, ay, ar) ->
            val centerX = w * ax
            val centerY = h * ay
            // Each splat radius varies by ±15% around its listed size.
            val radius = s * ar * (0.85f + rnd.nextFloat() * 0.3f)
            splat(c, p, centerX, centerY, radius, rnd)
        }

        // sticky droplet scatter biased toward the left and right edges
        repeat(46) {
            // A coin flip puts each droplet in the leftmost or rightmost 20% of the width.
            val scatterX = if (rnd.nextBoolean()) w * 0.20f * rnd.nextFloat() else w * (1.00f - 0.20f * rnd.nextFloat())
            val scatterY = h * rnd.nextFloat()
            // shl binds looser than +, so the alpha byte is 70..179 over a fixed red.
            p.color = (70 + rnd.nextInt(110) shl 24) or 0x7A0C0C
            val pr = s * (0.002f + rnd.nextFloat() * 0.006f)
            c.drawCircle(scatterX, scatterY, pr, p)
        }
        return out
    }

    /** Renders one gravity drip with a rounded drop at its end. */
    private fun drip(c: Canvas, p: Paint, x: Float, len: Float, width: Float, rnd: Random) {
        // main strip
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.ROUND
        p.strokeWidth = width
        p.color = 0xE0701010.toInt()
        // Starting at -width pushes the round cap above the top edge, so the drip looks like it
        // runs in from outside.
        c.drawLine(x, -width, x, len, p)
        p.style = Paint.Style.FILL
        // rounded blob at the bottom
        c.drawCircle(x, len + width * 0.5f, width * (0.85f + rnd.nextFloat() * 0.3f), p)
        // inner highlight
        p.style = Paint.Style.STROKE
        p.strokeWidth = width * 0.22f
        p.color = 0x33FF6A6A
        c.drawLine(x - width * 0.2f, 0f, x - width * 0.2f, len * 0.9f, p)
        p.style = Paint.Style.FILL
    }

    private fun splat(c: Canvas, p: Paint, cx: Float, cy: Float, r: Float, rnd: Random) {
        p.style = Paint.Style.FILL
        // body
        p.color = 0xE68B0E0E.toInt()
        c.drawCircle(cx, cy, r, p)
        // irregular streaks / drips around the body
        repeat(15) {
            val angle = PI.toFloat() * (rnd.nextFloat() * 2f)
            // Streak ends land 1.2r..3.2r from the centre, outside the body.
            val dist = r * (1.2f + rnd.nextFloat() * 2.0f)
            val dropR = r * (0.1f + rnd.nextFloat() * 0.2f)
            val px = cx + cos(angle) * dist
            val py = cy + sin(angle) * dist
            p.style = Paint.Style.STROKE
            p.strokeCap = Paint.Cap.ROUND
            p.strokeWidth = dropR
            c.drawLine(cx, cy, px, py, p)
            p.style = Paint.Style.FILL
            c.drawCircle(px, py, dropR * 0.8f, p)
            // tiny sticky droplet trailing past it
            val far = dist * (1.15f + rnd.nextFloat() * 0.45f)
            c.drawCircle(cx + cos(angle) * far, cy + sin(angle) * far, r * (0.03f + rnd.nextFloat() * 0.07f), p)
        }
        // darker core, then a wet gloss highlight on top
        p.color = 0xF05A0808.toInt()
        c.drawCircle(cx, cy, r * 0.62f, p)
        p.color = 0x30FF8080
        c.drawCircle(cx - r * 0.25f, cy - r * 0.3f, r * 0.18f, p)
    }
}
