package com.renrivio.haku_x.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import android.widget.Toast
import androidx.core.content.IntentCompat
import com.renrivio.haku_x.R

/**
 * Receives the result of [android.content.pm.PackageInstaller] sessions.
 *
 * On STATUS_PENDING_USER_ACTION the OS hands us a confirmation intent, which
 * is started right away. Success and cancellation are only logged; any other
 * failure is logged and shown in a toast.
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status defaults to STATUS_FAILURE, which lands in the else branch and shows a
        // toast.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val prompt = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                // A receiver's context is not an Activity, so the prompt needs its own task; a
                // missing prompt intent is ignored.
                prompt?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            PackageInstaller.STATUS_SUCCESS ->
                Log.i("hakuX-update", "installed")
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                Log.i("hakuX-update", "install cancelled")
            else -> {
                // Without a status message the toast shows the numeric code, e.g. "status 1".
                val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status"
                Log.w("hakuX-update", "install failed: $msg")
                Toast.makeText(context, context.getString(R.string.update_install_failed, msg), Toast.LENGTH_LONG).show()
            }
        }
    }
}
