/*
 * Wraps AppsFlyer. Construction initializes and starts the SDK with the configuration's devKey.
 * Game events are logged through the SDK, each with its own completion listener. Successful
 * conversion data is handed to a Timer and reported to Analytics as a type 1 "attribution" event
 * 500 ms later. Conversion and attribution failures are only logged.
 */
package com.caltavia.ttplugins.appsflyer;

import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;

import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Starts AppsFlyer with the dev key of its configuration section, logs the game's events, and
 * reports the conversion data to analytics as an attribution event.
 */
public class TTPAppsFlyerImpl implements AppsFlyer, AppsFlyerConversionListener {
    static final String TAG = "TTPAppsFlyerImpl";
    /**
     * The delay, in milliseconds, before conversion data is reported.
     */
    static final long ATTRIBUTION_REPORT_DELAY_MS = 500;

    final TTPAppInfo mAppInfo;
    final Analytics mAnalytics;
    int mReportAttrAttempts = 0;
    boolean mTrackingStarted = false;
    /**
     * This is set only through setSuccessfulRun.
     */
    boolean mSuccessfulRun = false;

    public TTPAppsFlyerImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject config) {
        mAppInfo = serviceMap.getService(TTPAppInfo.class);
        mAnalytics = serviceMap.getService(Analytics.class);
        String devKey = config.optString("devKey");
        // init runs before start, and both receive the same key and Activity.
        AppsFlyerLib.getInstance().init(devKey, null, mAppInfo.getActivity());
        AppsFlyerLib.getInstance().start(mAppInfo.getActivity(), devKey, new TrackingStartListener(this));
    }

    void setSuccessfulRun() {
        mSuccessfulRun = true;
    }

    @Override
    public void logEvent(String eventName, Map<String, Object> values) {
        AppsFlyerLib.getInstance().logEvent(mAppInfo.getActivity(), eventName, values, new EventLogListener(eventName));
    }

    void scheduleAttributionReport(Map<String, Object> attributes) {
        // Each call creates a new Timer. The report runs on that Timer's thread after the delay,
        // not on the caller's thread.
        new Timer().schedule(new AttributionReportTask(this, attributes), ATTRIBUTION_REPORT_DELAY_MS);
    }

    void reportAttributionEvent(Map<String, Object> attributes) {
        // The map is converted to a JSONObject, and its entries become the event's parameters.
        mAnalytics.logEvent(1L, "attribution", new JSONObject(attributes), false, true);
    }

    @Override
    public void forgetUser() {
        // stop(true) halts AppsFlyer tracking for this user.
        AppsFlyerLib.getInstance().stop(true, mAppInfo.getActivity());
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        // The data is reported only after the delay, not directly.
        scheduleAttributionReport(conversionData);
    }

    @Override
    public void onConversionDataFail(String error) {
        Log.d(TAG, "onConversionDataFail: " + error);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
        Log.d(TAG, "onAppOpenAttribution: " + attributionData);
    }

    @Override
    public void onAttributionFailure(String error) {
        Log.d(TAG, "onAttributionFailure: " + error);
    }
}
