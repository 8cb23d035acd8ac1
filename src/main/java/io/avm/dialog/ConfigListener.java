package io.avm.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

// Receives the loaded config on the main thread and shows the prompt over the activity that asked
// for it. A null config (no valid config, or a failure) shows nothing.
public final class ConfigListener {
    public static final ConfigListener INSTANCE = new ConfigListener();

    public final Handler handler = new Handler(Looper.getMainLooper());
    Activity activity;

    private ConfigListener() {}

    public static void onConfig(String versionName, JSONObject config, SharedPreferences prefs) {
        Activity activity = INSTANCE.activity;
        if (config == null || activity == null || activity.isFinishing()) {
            return;
        }
        try {
            // The fields that SignedConfig.validateConfig checked: title, button, message, link.
            final android.net.Uri link = SignedConfig.validateUri(config.getString(StringTable.getString(16)));
            new AlertDialog.Builder(activity)
                    .setTitle(config.getString(StringTable.getString(2)))
                    .setMessage(config.getString(StringTable.getString(27)))
                    .setPositiveButton(config.getString(StringTable.getString(1)),
                            (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, link)))
                    .show();
        } catch (Exception e) {
            // An invalid config shows nothing.
        }
    }
}
