/*
 * Runs when service setup completes. It marks the agent as set up and stores the AppsFlyer and
 * PrivacySettings services from the map on it, either of which may be null. Without
 * PrivacySettings, consent is applied once at once. Otherwise consent is applied on every later
 * consent update through a PrivacyConsentListener.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.util.Log;

import androidx.preference.PreferenceManager;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;

public final class FirebaseSetupListener implements TTPSetupListener {
    public final FirebaseAgent agent;

    public void onSetupComplete(TTPServiceManager.ServiceMap serviceMap) {
        agent.setupComplete = true;
        agent.appsFlyer = serviceMap.getService(AppsFlyer.class);
        agent.privacySettings = serviceMap.getService(PrivacySettings.class);
        Log.v("FirebaseAgent", "onSetupComplete");
        if (agent.privacySettings == null) {
            FirebaseAgent.applyConsent(agent);
            return;
        }
        // Before the listener is added, IABTCF_EnableAdvertiserConsentMode is set to 1 in the
        // activity's default shared preferences; apply() writes it asynchronously.
        PreferenceManager.getDefaultSharedPreferences(FirebaseAgent.getAppInfo(agent).getActivity()).edit().putInt("IABTCF_EnableAdvertiserConsentMode", 1).apply();
        agent.privacySettings.addListener(new PrivacyConsentListener(this));
    }

    public FirebaseSetupListener(FirebaseAgent firebaseAgent) {
        agent = firebaseAgent;
    }
}
