package com.pelnenix.util;

import android.util.Log;

/**
 * The app's logger: hands each message on to android.util.Log.
 */
public final class CCLogger {
    private CCLogger() {
    }

    public static void error(final String tag, final String message) {
        Log.e(tag, message);
    }
}
