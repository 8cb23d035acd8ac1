package com.renrivio.haku_x

import android.app.AlertDialog
import android.graphics.Bitmap
import android.view.KeyEvent
import android.widget.Toast
import com.renrivio.haku_x.data.SaveStateStore
import java.io.FileOutputStream

// Save-state slots of a running core: save writes the state natively, then a
// JPEG thumbnail of the captured frame; load checks the state natively and
// restarts the core into it.
internal class SaveStates(
  private val activity: NativeCoreActivity,
  gameKey: String,
  discUri: String?,
  private val showDialog: (AlertDialog.Builder) -> AlertDialog,
  // Captures the current frame and hands it (or null) to the callback.
  private val captureFrame: ((Bitmap?) -> Unit) -> Unit,
) {
  companion object {
    // The keys that DELETE a save row: BUTTON_X (99), Delete (67) and
    // FORWARD_DEL (112).
    val DELETE_KEYS = setOf(KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_FORWARD_DEL)
  }

  private val store = SaveStateStore(activity, gameKey, discUri)

  fun state(slot: Int) = store.state(slot)

  fun save(slot: Int) {
    // prepare runs on the UI thread before the save thread starts.
    store.prepare()
    val saving = showDialog(AlertDialog.Builder(activity)
      .setView(BusyView(activity, activity.getString(R.string.state_saving, slot)).view).setCancelable(false))
    Thread {
      val path = store.state(slot).absolutePath
      // Runs off the UI thread. A non-null result is the failure message, and the thumbnail step
      // is skipped.
      val failure = NativeCoreActivity.nativeSaveState(path)
      activity.runOnUiThread {
        if (failure != null) {
          saving.dismiss()
          showDialog(AlertDialog.Builder(activity)
            .setTitle(R.string.state_save_failed_title)
            .setMessage(failure)
            .setPositiveButton(android.R.string.ok, null))
          return@runOnUiThread
        }
        // The frame is captured only after a successful save. The saving dialog stays open until
        // the thumbnail write finishes or fails.
        captureFrame { frame ->
          // The thumbnail is written off the UI thread; a failed write is ignored.
          Thread {
            if (frame != null) runCatching {
              // Quality 90 JPEG. A null frame or a failed write leaves the slot without a new
              // thumbnail, and the save still reports success.
              FileOutputStream(store.thumb(slot)).use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            }
            activity.runOnUiThread {
              saving.dismiss()
              Toast.makeText(activity, activity.getString(R.string.state_saved, slot), Toast.LENGTH_SHORT).show()
            }
          }.start()
        }
      }
    }.start()
  }

  fun load(slot: Int) {
    val source = store.state(slot)
    // The state check runs off the UI thread; a mismatch is shown in a dialog.
    Thread {
      val failure = NativeCoreActivity.nativeStateCheck(source.absolutePath)
      activity.runOnUiThread {
        if (failure != null) {
          showDialog(AlertDialog.Builder(activity)
            .setTitle(R.string.state_load_failed_title)
            .setMessage(failure)
            .setPositiveButton(android.R.string.ok, null))
          return@runOnUiThread
        }
        // The slot thumbnail becomes the frame RelaunchActivity shows while
        // the core restarts.
        val heldFrame = RelaunchActivity.heldFrame(activity)
        // Copying over the held frame keeps an older run's frame from appearing. If the copy
        // fails, the file is deleted, so RelaunchActivity shows an empty view.
        runCatching { store.thumb(slot).copyTo(heldFrame, overwrite = true) }
          .onFailure { heldFrame.delete() }  // no thumbnail: clear the held frame
        // Only reached after nativeStateCheck returned null for this file.
        activity.restartInto(source.absolutePath)
      }
    }.start()
  }
}
