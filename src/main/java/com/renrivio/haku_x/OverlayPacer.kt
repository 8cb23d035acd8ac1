package com.renrivio.haku_x

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View

// Watches the draws of a view while the core reports busy time, and calls
// [gap] when a draw fell inside that busy period.
internal class OverlayPacer(
  private val busyMs: () -> Int,
  private val gap: () -> Unit,
) {
  companion object {
    private const val CHECK_DELAY_MS = 32L  // delay between a busy draw and its check
  }

  private val handler = Handler(Looper.getMainLooper())
  private var drawnAt = 0L  // uptimeMillis of the last draw seen while busy

  // True when the core is quick (under 40ms busy) or 200ms have passed since [since].
  fun mayDraw(since: Long) = busyMs() < 40 || SystemClock.uptimeMillis() - since >= 200

  fun attach(view: View) {
    view.viewTreeObserver.addOnDrawListener {
      if (busyMs() > 0) {
        drawnAt = SystemClock.uptimeMillis()
        // Each busy draw restarts the 32ms wait, so only the last draw of a burst is checked.
        handler.removeCallbacks(check)
        handler.postDelayed(check, CHECK_DELAY_MS)
      }
    }
  }

  // Runs shortly after a busy draw: calls gap() when that draw lies within
  // the current busy time (8ms slack), then forgets it.
  private val check: Runnable = Runnable {
    // Busy time is read again at check time, so a draw is judged against the current busy period,
    // not the one at draw time.
    val busy = busyMs()
    val now = SystemClock.uptimeMillis()
    // A draw at drawnAt counts when it is no older than the busy period plus 8ms. Example: now
    // 1000, busy 50, drawnAt 945 gives 950 <= 953, so gap() runs.
    if (busy > 0 && (now - busy <= drawnAt + 8)) gap()
    drawnAt = 0L
  }
}
