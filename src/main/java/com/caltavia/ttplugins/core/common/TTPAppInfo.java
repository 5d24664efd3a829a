package com.caltavia.ttplugins.core.common;

import android.app.Activity;

/** The game's Activity and what the services read from it. */
public class TTPAppInfo {
    private final Activity activity;

    public TTPAppInfo(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The package name. */
    public String getAppId() {
        return activity.getPackageName();
    }

    /** The cache folder, with no trailing slash. */
    public String getCacheDir() {
        return activity.getCacheDir().getAbsolutePath();
    }
}
