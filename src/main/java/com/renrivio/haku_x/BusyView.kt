/*
 * Builds a row with a spinner followed by a message label, padded 20dp on every side; callers
 * place `view` in a layout and can change the message through `text`.
 */
package com.renrivio.haku_x

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class BusyView(context: Context, line: String) {
    val view: LinearLayout
    val text: TextView

    init {
        text = TextView(context).apply {
            text = line
            setPadding(dp(context, 20), 0, 0, 0)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        view = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            val pad = dp(context, 20)
            setPadding(pad, pad, pad, pad)
            addView(ProgressBar(context))
            addView(text)
        }
    }

    /**
     * Turns v dp into whole pixels for the current display and drops any fraction; at density
     * 2.75, 20 gives 55.
     */
    fun dp(context: Context, v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), context.resources.displayMetrics
    ).toInt()
}
