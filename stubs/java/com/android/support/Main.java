package com.android.support;

import android.content.Context;

/**
 * Stand-in for an outside component that LauncherActivity starts before anything else and that no
 * registry serves. Nothing in the app depends on what it does, so starting it does nothing here.
 */
public final class Main {
    private Main() {}

    public static void Start(Context context) {
    }
}
