/*
 * Stores the token from a successful instance ID request on the agent and logs it under IID_TOKEN.
 * A null token is still stored, but logged as an empty string.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

public final class InstanceIdSuccessListener implements OnSuccessListener<String> {
    public final FirebaseAgent agent;

    public void onSuccess(String token) {
        Log.d("IID_TOKEN", token == null ? "" : token);
        agent.instanceId = token;
    }

    public InstanceIdSuccessListener(FirebaseAgent firebaseAgent) {
        agent = firebaseAgent;
    }
}
