/*
 * Result callback for one logged AppsFlyer event. Success logs the event name. An error records
 * MMP_Event_Failed in the shared error center; the error code and description are not kept.
 */
package com.caltavia.ttplugins.appsflyer;

import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPErrorCode;

public final class EventLogListener implements AppsFlyerRequestListener {
    public final String eventName;

    public void onSuccess() {
        Log.d(TTPAppsFlyerImpl.TAG, "logEvent: " + eventName + "  success");
    }

    public void onError(int errorCode, String errorDescription) {
        TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Event_Failed);
    }

    public EventLogListener(String eventName) {
        this.eventName = eventName;
    }
}
