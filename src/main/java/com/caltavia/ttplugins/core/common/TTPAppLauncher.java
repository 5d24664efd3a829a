/*
 * Starts a VIEW intent for the link, or for a store URI built from the id. It returns false only
 * when no installed activity can handle the intent.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/** Opens a promoted app's link, or its store page. */
public class TTPAppLauncher {

    public boolean OpenAppImpl(String store, String id, String link, Activity activity) {
        // A non-null link wins even when empty; only null falls back to the store page for id.
        String uri = link != null ? link : "market://details?id=" + id;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
