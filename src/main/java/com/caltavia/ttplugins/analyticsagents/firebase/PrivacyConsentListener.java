/*
 * Reapplies Firebase consent through FirebaseAgent.applyConsent on each privacy consent update,
 * reaching the agent through the setup listener that created this one.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.PrivacySettings;

public final class PrivacyConsentListener implements PrivacySettings.Listener {
    public final FirebaseSetupListener setup;

    public void onConsentUpdate() {
        Log.v("FirebaseAgent", "onConsentUpdate");
        FirebaseAgent.applyConsent(setup.agent);
    }

    public PrivacyConsentListener(FirebaseSetupListener setup) {
        this.setup = setup;
    }
}
