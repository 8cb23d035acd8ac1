package io.avm.dialog;

import org.json.JSONObject;

// Delivers a finished remote-config fetch to {@link ConfigListener}, on the main handler.
public final class ConfigDelivery implements Runnable {
    /**
     * Read on the main thread after posting; final fields, so the task is immutable once built.
     */
    public final ConfigLoader loader;
    public final JSONObject result;

    public ConfigDelivery(ConfigLoader loader, JSONObject result) {
        this.loader = loader;
        this.result = result;
    }

    @Override
    public final void run() {
        // Result may be null when both hosts failed; the listener receives it unchanged.
        ConfigListener.onConfig(loader.packageInfo.versionName, result, loader.prefs);
    }
}
