/*
 * Result callback for starting AppsFlyer tracking. Both outcomes set mTrackingStarted to true, so
 * the flag marks that the start attempt finished, not that it succeeded. Only success registers
 * the impl as conversion listener for the activity and calls setSuccessfulRun.
 */
package com.caltavia.ttplugins.appsflyer;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.caltavia.ttplugins.core.common.TTPErrorCenter;
import com.caltavia.ttplugins.core.common.TTPErrorCode;

public final class TrackingStartListener implements AppsFlyerRequestListener {
    public final TTPAppsFlyerImpl impl;

    public void onSuccess() {
        Log.d(TTPAppsFlyerImpl.TAG, "startTracking::onSuccess");
        impl.mTrackingStarted = true;
        AppsFlyerLib.getInstance().registerConversionListener(impl.mAppInfo.getActivity(), impl);
        impl.setSuccessfulRun();
    }

    public void onError(int errorCode, String errorDescription) {
        // An error records MMP_Session_Tracking_Failed and logs the description.
        TTPErrorCenter.Companion.sharedInstance().recordErrorCode(TTPErrorCode.MMP_Session_Tracking_Failed);
        Log.d(TTPAppsFlyerImpl.TAG, "startTracking::onError:" + errorDescription);
        impl.mTrackingStarted = true;
    }

    public TrackingStartListener(TTPAppsFlyerImpl appsFlyerImpl) {
        impl = appsFlyerImpl;
    }
}
