/*
 * Persists the control layout as JSON in the app's files directory. x is stored as a fraction of
 * canvas width, and y and radius as fractions of canvas height, so a layout saved on one screen
 * maps onto another. load starts from defaults and overwrites each control found in the file,
 * clamping every value, and save writes the same fractions back.
 */
package com.renrivio.haku_x.overlay

import android.content.Context
import java.io.File
import java.util.LinkedHashMap
import org.json.JSONObject

internal object OverlayStore {

    /**
     * Radius bounds scale with height: at canvasH 1080, loaded radii are clamped to 27..378 px.
     */
    fun minRadius(canvasH: Float) = 0.025f * canvasH
    fun maxRadius(canvasH: Float) = 0.35f * canvasH

    fun load(context: Context, canvasW: Float, canvasH: Float): OverlayLayout {
        val fallback = defaults(canvasW, canvasH)
        val file = File(context.filesDir, "overlay_layout.json")
        if (!file.isFile) return fallback
        return try {
            val root = JSONObject(file.readText())
            // A missing version counts as 1, so files without one yield the defaults, just like
            // any version below 3.
            if (root.optInt("version", 1) < 3) return fallback
            val controls = root.optJSONObject("controls") ?: return fallback
            for (id in ControlId.entries) {
                // Controls absent from the file keep their default spec, and each missing key
                // falls back to that default's own fraction.
                val o = controls.optJSONObject(id.name) ?: continue
                val spec = fallback[id]
                // For example, at canvasW 2400 an x of 0.5 gives cx 1200, while an x of 1.3 would
                // give 3120 and be clamped to 2400.
                spec.cx = (o.optDouble("x", (spec.cx / canvasW).toDouble()).toFloat() * canvasW)
                    .coerceIn(0f, canvasW)
                spec.cy = (o.optDouble("y", (spec.cy / canvasH).toDouble()).toFloat() * canvasH)
                    .coerceIn(0f, canvasH)
                spec.radius = (o.optDouble("r", (spec.radius / canvasH).toDouble()).toFloat() * canvasH)
                    .coerceIn(minRadius(canvasH), maxRadius(canvasH))
                // The menu button always shows, so "v" is ignored for it.
                spec.visible = id == ControlId.MENU || o.optBoolean("v", true)
                spec.opacity = o.optDouble("o", 0.6f.toDouble())
                    .toFloat().coerceIn(0.1f, 1.0f)
            }
            fallback
        } catch (_: Exception) {
            defaults(canvasW, canvasH)
        }
    }

    fun save(context: Context, layout: OverlayLayout, canvasW: Float, canvasH: Float) {
        val controls = JSONObject()
        // Key order follows the map; for a layout built by defaults, that is the LinkedHashMap
        // insertion order.
        for ((id, spec) in layout.controls) {
            controls.put(id.name, JSONObject().apply {
                put("x", (spec.cx / canvasW).toDouble())
                put("y", (spec.cy / canvasH).toDouble())
                put("r", (spec.radius / canvasH).toDouble())
                put("v", spec.visible)
                put("o", spec.opacity.toDouble())
            })
        }
        val root = JSONObject().apply {
            put("version", 3)
            put("controls", controls)
        }
        // Writing to a temp file and then renaming it keeps a partly written file out of
        // overlay_layout.json.
        val tmp = File(context.filesDir, "overlay_layout.json.tmp")
        tmp.writeText(root.toString())
        tmp.renameTo(File(context.filesDir, "overlay_layout.json"))
    }

    fun defaults(canvasW: Float, canvasH: Float): OverlayLayout {
        // Sizes derive from canvasH, with right-side controls measured back from canvasW. At 2400
        // by 1080, the face diamond centers at (2162.4, 432), with 70.2 px buttons set 124.2 px
        // off center.
        val c = LinkedHashMap<ControlId, ControlSpec>()
        fun def(id: ControlId, x: Float, y: Float, r: Float) {
            c[id] = ControlSpec(id, x, y, r)
        }
        // Face diamond on the right.
        val faceR = canvasH * 0.065f
        val off = canvasH * 0.115f
        val fcx = canvasW - canvasH * 0.22f
        val fcy = canvasH * 0.40f
        def(ControlId.Y, fcx, fcy - off, faceR)
        def(ControlId.X, fcx - off, fcy, faceR)
        def(ControlId.B, fcx + off, fcy, faceR)
        def(ControlId.A, fcx, fcy + off, faceR)
        // Black and white buttons, and the sticks.
        val gemR = canvasH * 0.05f
        def(ControlId.BLACK, canvasW - canvasH * 0.49f, canvasH * 0.37f, gemR)
        def(ControlId.WHITE, canvasW - canvasH * 0.40f, canvasH * 0.18f, gemR)
        def(ControlId.LEFT_STICK, canvasH * 0.30f, canvasH * 0.70f, canvasH * 0.15f)
        def(ControlId.RIGHT_STICK, canvasW - canvasH * 0.45f, canvasH * 0.70f, canvasH * 0.15f)
        // D-pad and stick clicks.
        def(ControlId.DPAD, canvasH * 0.20f, canvasH * 0.36f, canvasH * 0.105f)
        def(ControlId.LEFT_STICK_CLICK, canvasH * 0.10f, canvasH * 0.85f, canvasH * 0.045f)
        def(ControlId.RIGHT_STICK_CLICK, canvasW - canvasH * 0.14f, canvasH * 0.83f, canvasH * 0.045f)
        // Menu at bottom center, back and start to its sides.
        val pillR = canvasH * 0.05f
        def(ControlId.MENU, canvasW / 2f, canvasH * 0.86f, canvasH * 0.06f)
        def(ControlId.BACK, canvasW / 2f - canvasH * 0.20f, canvasH * 0.90f, pillR)
        def(ControlId.START, canvasW / 2f + canvasH * 0.20f, canvasH * 0.90f, pillR)
        // Triggers at the top corners.
        def(ControlId.LEFT_TRIGGER, canvasH * 0.13f, canvasH * 0.13f, canvasH * 0.08f)
        def(ControlId.RIGHT_TRIGGER, canvasW - canvasH * 0.13f, canvasH * 0.13f, canvasH * 0.08f)
        return OverlayLayout(c)
    }
}
