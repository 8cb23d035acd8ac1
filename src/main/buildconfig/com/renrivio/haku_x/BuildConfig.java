package com.renrivio.haku_x;

/** Written by the build from src/main/buildconfig: values of this build. */
public final class BuildConfig {
    public static final boolean DEBUG = ${app.debug};
    public static final String APPLICATION_ID = "com.renrivio.haku_x";
    /** The update release feed (see data.Updates). */
    public static final String UPDATE_FEED = "${app.update.feed}";

    private BuildConfig() {}
}
