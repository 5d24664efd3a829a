/*
 * Static helpers that write to Android's log under one tag. Breadcrumbs and custom keys go out at
 * info level; non-fatal exceptions go out at error level with their stack trace.
 */
package com.caltavia.ttplugins.core.common;

import android.util.Log;

/** Breadcrumbs and custom keys that a crash report would carry; here they go to the log. */
public final class TTPBreadCrumbs {
    public static final String TAG = "TTPBreadCrumbs";
    public static final String INTER_CACHED = "interCached";
    public static final String RV_CACHED = "rvCached";
    public static final String CONSENT_NEEDED = "consentNeeded";

    private TTPBreadCrumbs() {}

    public static void writeBreadCrumb(String breadCrumb) {
        Log.i(TAG, breadCrumb);
    }

    public static void setCustomKey(String key, String value) {
        // Logged as key=value, for example interCached=true.
        Log.i(TAG, key + "=" + value);
    }

    public static void setCustomKey(String key, boolean value) {
        // The boolean becomes "true" or "false" before logging.
        setCustomKey(key, String.valueOf(value));
    }

    public static void reportNonFatalException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }
}
