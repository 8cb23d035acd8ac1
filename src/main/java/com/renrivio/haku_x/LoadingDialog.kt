package com.renrivio.haku_x

import android.app.Activity
import android.app.AlertDialog
import android.view.WindowManager
import com.renrivio.haku_x.data.SaveStateStore

// "Loading…" dialog shown while a save state loads.
//
// Pass the state name: the slot is read out of it and shown in the line. With
// no recognisable slot the line is the plain "Loading…" text.
class LoadingDialog(activity: Activity, state: String) {
  /**
   * The slot comes from the state name. If SaveStateStore.slotOf finds none, the slot-free string
   * is used instead.
   */
  private val line = SaveStateStore.slotOf(state)
    ?.let { activity.getString(R.string.state_loading, it) }
    ?: activity.getString(R.string.state_loading_any)
  private val busy: BusyView
  private val dialog: AlertDialog

  init {
    busy = BusyView(activity, line)
    dialog = AlertDialog.Builder(activity)
      .setView(busy.view)
      .setCancelable(false)
      .create().apply {
        // Never takes focus from the activity behind, and shows without animation.
        window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        window?.setWindowAnimations(0)
      }
  }

  /**
   * show and dismiss must run on the UI thread, like any AlertDialog call.
   */
  fun show() = dialog.show()
  fun dismiss() = dialog.dismiss()
  // null = the default line.
  fun say(text: String?) = busy.text.setText(text ?: line)
}
