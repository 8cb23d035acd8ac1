package io.avm.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;

// Runs on the main handler: remembers the activity the prompt will show over, then loads the
// signed config off the main thread with the app's prefs, id and package info.
public final class ShowPromptTask implements Runnable {
    public final Activity activity;
    public final int mode;

    public ShowPromptTask(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void run() {
        try {
            ConfigListener.INSTANCE.activity = activity;
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            new Thread(new ConfigLoader(
                    activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE),
                    activity.getPackageName(), info)).start();
        } catch (Exception e) {
            SignedConfig.reportFailure();
        }
    }
}
