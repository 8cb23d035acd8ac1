package com.renrivio.haku_x

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.WindowInsets
import android.view.WindowInsetsController
import com.renrivio.haku_x.data.Lang
import com.renrivio.haku_x.ui.theme.AppTheme
import java.io.File

// Restarts the core: shows the held frame (and a loading dialog when a state
// is being loaded), waits until the ":native" core process has left the
// running-process list, then starts NativeCoreActivity again.
//
// Hard ceiling: if the old process doesn't go away within 3 seconds the
// relaunch proceeds anyway.
internal class RelaunchActivity : Activity() {
  companion object {
    fun heldFrame(ctx: Context) = File(ctx.cacheDir, "relaunch_frame.jpg")

    // Both ends of a relaunch run without a transition animation (and, on
    // API 33+, with an empty splash screen).
    fun noTransition(ctx: Context) = ActivityOptions.makeCustomAnimation(ctx, 0, 0).also {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        it.setSplashScreenStyle(android.window.SplashScreen.SPLASH_SCREEN_STYLE_SOLID_COLOR)
      }
    }
    @Suppress("deprecation")
    fun noCloseTransition(a: Activity) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) a.overrideActivityTransition(
        Activity.OVERRIDE_TRANSITION_CLOSE, 0, 0
      ) else a.overridePendingTransition(0, 0)
    }
  }

  private val handler = Handler(Looper.getMainLooper())
  private var loading: LoadingDialog? = null

  /**
   * Wraps the context with the app language before any resources are read.
   */
  override fun attachBaseContext(newBase: Context) = super.attachBaseContext(Lang.wrap(newBase))

  override fun onCreate(savedInstanceState: Bundle?) {
    if (AppTheme.isDark(this)) setTheme(R.style.Theme_HakuX_Game_Dark)
    super.onCreate(savedInstanceState)
    // Paint the held frame, if there is one, as this window's content.
    setContentView(android.widget.ImageView(this).apply {
      scaleType = android.widget.ImageView.ScaleType.FIT_XY
      val frame = heldFrame(this@RelaunchActivity)
      if (frame.exists()) BitmapFactory.decodeFile(frame.path)?.let { setImageBitmap(it) }
    })
    // Loading dialog over the held frame, only when a state is being loaded.
    loading = intent.getStringExtra("loadstate")?.let { LoadingDialog(this, it) }?.apply { show() }
    hideSystemBars()
    val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
    // This must match the process name the core activity runs under. If it does not, the poll
    // never sees the core and starts immediately.
    val coreProcess = "$packageName:native"
    val t0 = SystemClock.uptimeMillis()
    // Poll every 20ms until the old core process is gone or the ceiling is reached.
    handler.post(object : Runnable {
      override fun run() {
        val grace = 3000L
        // A null process list counts as gone, so the relaunch goes ahead at once.
        val alive = am.runningAppProcesses?.any { it.processName == coreProcess } == true
        // The 3000ms ceiling is counted from onCreate. At 20ms per poll that is about 150 checks
        // before starting anyway.
        if (alive && SystemClock.uptimeMillis() - t0 < grace) {
          handler.postDelayed(this, 20)
          return
        }
        Log.i("hakuX-library", "relaunch: core process gone after ${SystemClock.uptimeMillis() - t0} ms")
        startCore()
      }
    })
  }

  private fun startCore() {
    // launched_externally is passed on from the original intent.
    startActivity(
      Intent(this, NativeCoreActivity::class.java)
        .putExtra("dvdUri", intent.getStringExtra("dvdUri"))
        .also { i ->
          intent.getStringExtra("loadstate")?.let { i.putExtra("loadstate", it) }
            // No state and not a restart: mark the start as a relaunch.
            ?: run { if (!intent.getBooleanExtra("restart", false)) i.putExtra("relaunch", true) }
        }
        .putExtra("launched_externally", intent.getBooleanExtra("launched_externally", false))
        .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION),
      noTransition(this).toBundle()
    )
    // Finishing right after the start keeps this activity off the back stack. The close animation
    // is then turned off to match the open one.
    finish()
    noCloseTransition(this)
  }

  private fun hideSystemBars() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    val controller = window.insetsController ?: return
    controller.hide(WindowInsets.Type.systemBars())
    controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
  }

  override fun onDestroy() {
    // Stops the poll if the activity dies first, so startCore cannot run on a destroyed activity.
    handler.removeCallbacksAndMessages(null)
    loading?.dismiss()
    super.onDestroy()
  }
}
