/*
 * Builds the floating toolbar for editing the on-screen control layout. A horizontal strip of
 * labels and tap actions sits in this FrameLayout above a collapsed tab. Each action forwards to
 * OnScreenController: resize, visibility toggle, opacity step, reset, reload or save. The
 * controller's selection and layout callbacks call refresh, which rereads the selection, scale and
 * opacity and rewrites the labels. setFolded swaps which of bar and tab is visible, and the bar
 * starts shown with the tab hidden.
 */
package com.renrivio.haku_x.overlay

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.renrivio.haku_x.OnScreenController
import com.renrivio.haku_x.R
import kotlin.math.roundToInt

internal class OverlayEditorBar(
    context: Context,
    private val controller: OnScreenController,
    private val onFinished: () -> Unit,
) : FrameLayout(context) {

    companion object {
        private val ACCENT = EditorNoir.AMBER
    }

    /**
     * dp reads this field, so it must stay above every property initializer that calls dp; Kotlin
     * runs initializers in textual order, and an earlier one would see 0f.
     */
    private val density = resources.displayMetrics.density

    fun dp(v: Int) = (v * density).roundToInt()

    private val bar = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val pad = dp(6)
        setPadding(pad * 2, pad, pad, pad)
        // Noir plate plus a thin outer amber glow rim.
        val glow = GradientDrawable().apply {
            cornerRadius = dp(4).toFloat()
            setColor(Color.TRANSPARENT)
            setStroke(dp(4), EditorNoir.withAlpha(EditorNoir.AMBER, 50))
        }
        val plate = GradientDrawable().apply {
            cornerRadius = dp(4).toFloat()
            setColor(EditorNoir.PANEL)
            setStroke(dp(1), EditorNoir.AMBER)
        }
        // Layers draw in array order, so the glow rim is painted first and the plate with its 1dp
        // amber stroke goes on top, both over the same bounds.
        background = LayerDrawable(
            arrayOf(glow, plate),
        )
        elevation = dp(6).toFloat()
    }

    private val title = label(bold = true)
    /**
     * Shrinking by 1/1.1 undoes one step of growing by 1.1, so smaller then larger returns a
     * control to its size: 100% goes to about 90.9% and back to 100%.
     */
    private val smaller = action(R.string.overlay_editor_smaller) { controller.resize(1f / 1.1f) }
    private val size = label()
    private val larger = action(R.string.overlay_editor_larger) { controller.resize(1.1f) }
    private val visibility = action(R.string.overlay_editor_hide) { controller.toggleSelectedVisible() }
    private val opacity = label()

    // Collapsed state: a slim tab that unfolds the bar when tapped.
    private val tab = TextView(context).apply {
        text = context.getString(R.string.overlay_editor_tools)
        setTextColor(EditorNoir.AMBER_SOFT)
        setShadowLayer(dp(2).toFloat(), dp(1).toFloat(), dp(1).toFloat(), Color.BLACK)
        textSize = 13f
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        setPadding(dp(18), dp(4), dp(18), dp(8))
        background = GradientDrawable().apply {
            // The eight radii go in pairs for top-left, top-right, bottom-right and bottom-left,
            // so the top corners stay square and only the bottom two are rounded.
            setCornerRadii(
                floatArrayOf(0f, 0f, 0f, 0f, dp(4).toFloat(), dp(4).toFloat(), dp(4).toFloat(), dp(4).toFloat()),
            )
            setColor(EditorNoir.PANEL_FOLDED)
            setStroke(dp(1), EditorNoir.AMBER)
        }
        isClickable = true
        setOnClickListener { setFolded(false) }
        visibility = GONE
    }

    fun setFolded(folded: Boolean) {
        bar.visibility = if (folded) GONE else VISIBLE
        tab.visibility = if (folded) VISIBLE else GONE
    }

    init {
        bar.run {
            addView(title, LinearLayout.LayoutParams(dp(104), WRAP_CONTENT))
            addView(smaller)
            addView(size, LinearLayout.LayoutParams(dp(76), WRAP_CONTENT))
            addView(larger)
            // The qualifier is needed because inside bar.run a bare visibility would resolve to
            // the LinearLayout's own View visibility, not the hide/show action.
            addView(this@OverlayEditorBar.visibility)
            addView(divider())
            addView(action(R.string.overlay_editor_smaller) { controller.changeOpacity(-0.1f) })
            addView(opacity, LinearLayout.LayoutParams(dp(112), WRAP_CONTENT))
            addView(action(R.string.overlay_editor_larger) { controller.changeOpacity(0.1f) })
            addView(divider())
            addView(action(R.string.overlay_editor_reset) { controller.resetLayout() })
            // The controller call runs before onFinished, so the layout is reloaded or saved
            // before the editor is closed.
            addView(action(R.string.overlay_editor_cancel) { controller.reloadLayout(); onFinished() })
            addView(action(R.string.overlay_editor_done, accent = true) { controller.saveLayout(); onFinished() })
            addView(divider())
            // Fold the bar away.
            addView(action(R.string.overlay_editor_fold) { setFolded(true) }.apply {
                contentDescription = context.getString(R.string.overlay_editor_fold_desc)
            })
        }
        // CENTER_HORIZONTAL keeps both bar and tab centered as they swap
        // visibility.
        addView(bar, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = dp(12)
        })
        addView(tab, LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL))

        // The callbacks and the first refresh come after every label has been built and added, so
        // refresh only touches finished views.
        controller.setOnSelectionChanged { refresh() }
        controller.setOnLayoutChanged { refresh() }
        refresh()
    }

    fun refresh() {
        val sel = controller.selectedControl()
        title.text = sel?.title ?: context.getString(R.string.overlay_editor_pick)
        val sizePct = controller.scalePercent()
        // With a selection, this shows its scale, or 100 when that is null. With none, it shows a
        // shared percentage if scalePercent returns one (120 goes into the size_all string), and
        // otherwise the mixed text.
        size.text = if (sel != null) {
            "${sizePct ?: 100}%"
        } else if (sizePct != null) {
            context.getString(R.string.overlay_editor_size_all, sizePct)
        } else {
            context.getString(R.string.overlay_editor_size_mixed)
        }
        // The menu button can never be hidden.
        visibility.run {
            // The button is disabled when nothing is selected or the menu is selected, and it is
            // dimmed to 35% alpha in that case; its label follows isSelectedVisible.
            isEnabled = sel != null && sel != ControlId.MENU
            alpha = if (isEnabled) 1f else 0.35f
            setText(
                if (controller.isSelectedVisible()) R.string.overlay_editor_hide
                else R.string.overlay_editor_show
            )
        }
        val opacityPct = controller.opacityPercent()
        opacity.text = when {
            sel != null -> context.getString(R.string.overlay_editor_opacity, opacityPct ?: 0)
            opacityPct != null -> context.getString(R.string.overlay_editor_opacity_all, opacityPct)
            else -> context.getString(R.string.overlay_editor_opacity_mixed)
        }
    }

    /**
     * The label is centered white monospace text with a black shadow, capped at two lines to fit
     * the fixed label widths.
     */
    fun label(bold: Boolean = false) = TextView(context).apply {
        setTextColor(Color.WHITE)
        setShadowLayer(dp(2).toFloat(), dp(1).toFloat(), dp(1).toFloat(), Color.BLACK)
        textSize = 13f
        typeface = if (bold) Typeface.create(Typeface.MONOSPACE, Typeface.BOLD) else Typeface.MONOSPACE
        gravity = Gravity.CENTER
        maxLines = 2
    }

    /**
     * The ripple uses the ink colour at alpha 90 and has no content layer, so the button stays
     * transparent until pressed. The white rounded drawable only masks the ripple to 3dp corners.
     */
    fun action(text: Int, accent: Boolean = false, onClick: () -> Unit) = TextView(context).apply {
        setText(text)
        val ink = if (accent) ACCENT else EditorNoir.BONE
        setTextColor(ink)
        setShadowLayer(dp(2).toFloat(), dp(1).toFloat(), dp(1).toFloat(), Color.BLACK)
        textSize = 14f
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        gravity = Gravity.CENTER
        minWidth = dp(40)
        setPadding(dp(12), dp(10), dp(12), dp(10))
        background = RippleDrawable(
            ColorStateList.valueOf(EditorNoir.withAlpha(ink, 90)),
            null,
            GradientDrawable().apply {
                cornerRadius = dp(3).toFloat()
                setColor(Color.WHITE)
            },
        )
        isClickable = true
        isFocusable = true
        setOnClickListener { onClick() }
    }

    /**
     * The divider is a 1dp by 28dp vertical rule with 6dp margins. It sets its own LayoutParams,
     * so a plain addView keeps them.
     */
    fun divider() = View(context).apply {
        setBackgroundColor(EditorNoir.withAlpha(EditorNoir.BONE, 70))
        layoutParams = LinearLayout.LayoutParams(dp(1), dp(28)).apply {
            marginStart = dp(6); marginEnd = dp(6)
        }
    }
}
