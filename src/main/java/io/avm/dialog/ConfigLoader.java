/*
 * Loads a signed config for appId, using the envelope cached in prefs when its saved timestamp
 * allows it and otherwise downloading one from each host in turn. Only an envelope that passed
 * SignedConfig.verifyAndParse is cached, together with the time it was saved. The parsed result,
 * or null when neither the cache nor any host supplied one, goes in a ConfigDelivery posted to the
 * main handler.
 */
package io.avm.dialog;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import org.json.JSONObject;

// Uses the cached signed config while it is under 15 minutes old, otherwise downloads it from the
// primary host and then the secondary one, and posts the result (null if both failed) to the main
// handler. Unexpected errors go to SignedConfig.reportFailure().
public final class ConfigLoader implements Runnable {
    public final SharedPreferences prefs;
    public final String appId;
    public final PackageInfo packageInfo;

    public ConfigLoader(SharedPreferences prefs, String appId, PackageInfo packageInfo) {
        this.prefs = prefs;
        this.appId = appId;
        this.packageInfo = packageInfo;
    }

    @Override
    public final void run() {
        try {
            JSONObject read = null;
            long now = System.currentTimeMillis();
            long storedTime = prefs.getLong(StringTable.getString(0), 0);
            // The now >= storedTime test rejects a timestamp in the future, so a clock set back
            // cannot keep the cache fresh. Example: saved at 10:00:00 and read at 10:14:59 gives
            // 899000 < 900000, so the cache is fresh; at 10:15:00 it is refetched.
            boolean fresh = storedTime > 0
                    && now >= storedTime
                    && now - storedTime < 15 * 60_000L;
            if (fresh) {
                String cached = prefs.getString(StringTable.getString(275), "");
                if (!cached.isEmpty()) {
                    try {
                        // The cached text is verified again on every read rather than trusted from
                        // storage.
                        read = SignedConfig.verifyAndParse(cached, appId);
                    } catch (Exception stale) {
                        // Corrupt cache falls through to network refresh below.
                    }
                }
            }
            if (read == null) {
                String[] hosts = new String[]{SignedConfig.primaryHost, SignedConfig.secondaryHost};
                for (int i = 0; i < hosts.length; i++) {
                    try {
                        String envelope = SignedConfig.fetch(hosts[i] + appId + StringTable.getString(276));
                        read = SignedConfig.verifyAndParse(envelope, appId);
                        // Reached only after verification succeeded, so a rejected download never
                        // overwrites the cache or resets its timestamp.
                        prefs.edit()
                                .putString(StringTable.getString(275), envelope)
                                .putLong(StringTable.getString(0), System.currentTimeMillis())
                                .apply();
                        Log.i(SignedConfig.logTag, StringTable.getString(277) + (i == 0 ? StringTable.getString(278) : StringTable.getString(279)));
                        // The secondary host is tried only if the fetch or verification for the
                        // primary threw.
                        break;
                    } catch (Exception ignored) {
                        Log.i(SignedConfig.logTag,
                                (i == 0 ? StringTable.getString(280) : StringTable.getString(281)) + StringTable.getString(282));
                    }
                }
            }
            // read may still be null here, and the listener receives that null.
            SignedConfig.mainHandler.post(new ConfigDelivery(this, read));
        } catch (Exception e) {
            SignedConfig.reportFailure();
        }
    }
}
