/*
 * Forwards app lifecycle events to the Firebase agent: on resume it runs the base listener's
 * handling and then FirebaseAgent.handleResume with the session state, and on stop it logs an
 * "onStop" event.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

public final class FirebaseLifecycleListener extends AppLifeCycleOptionalListener {
    public final FirebaseAgent agent;

    public void onResume(TTPSessionMgr.SessionState sessionState) {
        super.onResume(sessionState);
        FirebaseAgent.handleResume(this.agent, sessionState);
    }

    public void onStop() {
        this.agent.logEvent("onStop", null, false, true);
    }

    public FirebaseLifecycleListener(FirebaseAgent firebaseAgent) {
        this.agent = firebaseAgent;
    }
}
