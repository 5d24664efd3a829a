/*
 * Logs a failed instance ID request, with the exception text, under the FirebaseAgent tag; no
 * agent state changes.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

public final class InstanceIdFailureListener implements OnFailureListener {
    public void onFailure(Exception e) {
        Log.d("FirebaseAgent", "getInstanceId failed - " + e);
    }
}
