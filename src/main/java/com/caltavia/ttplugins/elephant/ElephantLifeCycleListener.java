/*
 * On each resume that TTPSessionMgr treats as a new session, clears the fetch-once flag and starts
 * a background fetch of the installed-apps list. At APP_START the flag is left alone, so a fetch
 * already made since construction, such as one started by onReceivedTTID, is not repeated.
 */
package com.caltavia.ttplugins.elephant;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;

public final class ElephantLifeCycleListener extends AppLifeCycleOptionalListener {

    public final TTPElephantImpl elephantImpl;

    public ElephantLifeCycleListener(TTPElephantImpl elephantImpl) {
        this.elephantImpl = elephantImpl;
    }

    @Override
    public void onResume(TTPSessionMgr.SessionState sessionState) {
        if (TTPSessionMgr.isNewSession(sessionState)) {
            if (sessionState != TTPSessionMgr.SessionState.APP_START) {
                elephantImpl.fetchedThisSession = false;
            }
            Runnable updateInstalledApps = new InstalledAppsFetchTask(elephantImpl);
            Thread schedule = new Thread(updateInstalledApps);
            schedule.start();
            Log.d("TTPElephantImpl", "Elephant onResume");
        }
    }
}
