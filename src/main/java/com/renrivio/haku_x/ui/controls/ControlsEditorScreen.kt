package com.renrivio.haku_x.ui.controls

import android.content.pm.ActivityInfo
import android.view.Gravity
import android.widget.FrameLayout

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.renrivio.haku_x.OnScreenController
import com.renrivio.haku_x.overlay.OverlayEditorBar

/**
 * The on-screen controls layout editor. Runs the real [OnScreenController] in edit mode in
 * landscape, with the [OverlayEditorBar] toolbar at the top of the screen.
 */
@Composable
fun ControlsEditorScreen(onClose: () -> Unit) {
    val activity = LocalActivity.current

    // Force landscape and go fully immersive; restore full-sensor rotation + show bars on exit.
    DisposableEffect(activity) {
        // A null activity makes every window and orientation step below a no-op.
        val window = activity?.window
        val insets = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // Swiping reveals the bars only briefly, so the editor stays immersive while still usable.
        insets?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insets?.hide(WindowInsetsCompat.Type.systemBars())
        onDispose {
            insets?.show(WindowInsetsCompat.Type.systemBars())
            // Exit restores full-sensor rotation rather than whatever orientation was set before
            // entry.
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
    }

    // Holds the editor's controller so system back can reload its saved layout.
    val controllerRef = remember { arrayOfNulls<OnScreenController>(1) }
    // System back reloads the saved layout, then exits.
    BackHandler {
        // Reloading drops unsaved edits before closing; the reference is null until the view
        // factory has run.
        controllerRef[0]?.reloadLayout()
        onClose()
    }
    // The factory runs once, so the controller and toolbar are built a single time per
    // composition.
    AndroidView(
        factory = { ctx ->
            val root = FrameLayout(ctx).apply {
                // Dark gradient backdrop the controller pads sit over.
                background = android.graphics.drawable.GradientDrawable(
                    android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                    intArrayOf(0xFF2B2417.toInt(), 0xFF14110C.toInt(), 0xFF050504.toInt()),
                )
            }
            val controller = OnScreenController(ctx).apply {
                // Edit mode makes the real controller's pads movable instead of sending input.
                setEditing(true)
                // Stored here because the view is created inside the factory, out of reach of the
                // back handler.
                controllerRef[0] = this
            }
            root.addView(controller, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

            // Editor toolbar, centered at the top of the screen.
            root.addView(
                OverlayEditorBar(ctx, controller) { onClose() },
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                ),
            )
            root
        },
        modifier = Modifier.fillMaxSize(),
    )
}
