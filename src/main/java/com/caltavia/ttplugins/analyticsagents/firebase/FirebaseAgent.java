/*
 * Serves the program's Analytics through Firebase Analytics. The constructor registers lifecycle
 * and setup listeners and asks Firebase for the installation id and the messaging token; those
 * answers arrive later on listener objects. The listeners reach the agent through its
 * package-visible fields and static helpers. Every logEvent overload ends in the four-argument
 * one, which turns the JSON into a Bundle.
 */
package com.caltavia.ttplugins.analyticsagents.firebase;

import android.os.Bundle;
import android.util.Log;

import com.caltavia.ttplugins.analyticsagents.firebase.unity.FirebaseUnityMessenger;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.TTIDProvider;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The program's Analytics service: every service's events and user properties go to Firebase
 * Analytics, with the consent that PrivacySettings gives.
 */
public class FirebaseAgent implements Analytics {
    /**
     * The Activity is read from this at once, so TTPAppInfo must be registered before the agent is
     * built.
     */
    private final TTPAppInfo appInfo;
    private final FirebaseAnalytics firebaseAnalytics;
    private final boolean debugEvents;
    final FirebaseUnityMessenger unityMessenger;
    /**
     * These package-visible fields start false or null, and nothing in this class assigns them.
     */
    boolean setupComplete = false;
    AppsFlyer appsFlyer;
    PrivacySettings privacySettings;
    String installationId;
    String instanceId;

    /**
     * The app info, lifecycle manager and service manager services are all dereferenced here. The
     * Unity messenger may be null.
     */
    public FirebaseAgent(TTPServiceManager.ServiceMap serviceMap, JSONObject config) {
        appInfo = serviceMap.getService(TTPAppInfo.class);
        firebaseAnalytics = FirebaseAnalytics.getInstance(appInfo.getActivity());
        // Defaults to false when the key is missing.
        debugEvents = config.optBoolean("debugEvents");
        unityMessenger = new FirebaseUnityMessenger(serviceMap.getService(TTPUnityMessenger.class));
        serviceMap.getService(TTPAppLifeCycleMgr.class).register(new FirebaseLifecycleListener(this));
        serviceMap.getService(TTPServiceManager.class).registerSetupListener(new FirebaseSetupListener(this));
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(new InstallationIdListener(this));
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(new InstanceIdSuccessListener(this))
                .addOnFailureListener(new InstanceIdFailureListener());
    }

    /**
     * These static helpers are the entry points the listener classes use.
     */
    static TTPAppInfo getAppInfo(FirebaseAgent agent) {
        return agent.appInfo;
    }

    static void handleResume(FirebaseAgent agent, TTPSessionMgr.SessionState sessionState) {
        // Each resume becomes an "onResume" event with no parameters.
        agent.logEvent("onResume", null, false, true);
    }

    /** No PrivacySettings, NE and PA grant the ad consents; any other consent denies them. */
    static void applyConsent(FirebaseAgent agent) {
        // With no PrivacySettings, the consent counts as NE, so the ad consents are granted.
        ConsentType consent = agent.privacySettings == null ? ConsentType.NE : agent.privacySettings.getConsent();
        FirebaseAnalytics.ConsentStatus ads = consent == ConsentType.NE || consent == ConsentType.PA
                ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED;
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> settings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        // Analytics storage is granted whatever the consent is.
        settings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, FirebaseAnalytics.ConsentStatus.GRANTED);
        settings.put(FirebaseAnalytics.ConsentType.AD_STORAGE, ads);
        settings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, ads);
        settings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, ads);
        agent.firebaseAnalytics.setConsent(settings);
    }

    /**
     * Numbers go in as doubles, so 3 becomes 3.0. Everything else goes in as its string form:
     * booleans become "true" or "false", nested objects become their JSON text, and
     * JSONObject.NULL becomes "null". A null params object gives an empty bundle.
     */
    public void logEvent(String name, JSONObject params, boolean a, boolean b) {
        Bundle bundle = new Bundle();
        if (params != null) {
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = params.opt(key);
                if (value instanceof Number) {
                    bundle.putDouble(key, ((Number) value).doubleValue());
                } else {
                    bundle.putString(key, String.valueOf(value));
                }
            }
        }
        Log.v("FirebaseAgent", "logEvent " + name);
        firebaseAnalytics.logEvent(name, bundle);
    }

    @Override
    public void logEvent(long type, String name, JSONObject params, boolean a, boolean b) {
        logEvent(name, params, a, b);
    }

    /**
     * The event type is dropped, and the missing last flag is passed as false.
     */
    @Override
    public void logEvent(long type, String name, JSONObject params, boolean a) {
        logEvent(name, params, a, false);
    }

    @Override
    public boolean isDebugEvents() {
        return debugEvents;
    }

    @Override
    public void setUserProperties(Map<String, String> properties) {
        // Each entry is set on its own, and later keys are applied after earlier ones.
        for (Map.Entry<String, String> property : properties.entrySet()) {
            firebaseAnalytics.setUserProperty(property.getKey(), property.getValue());
        }
    }

    @Override
    public void forgetUser() {
        // Clears the analytics data Firebase holds for this app instance.
        firebaseAnalytics.resetAnalyticsData();
    }

    @Override
    public void setTTIDProvider(TTIDProvider provider) {
        // Every TTID the provider reports is set as the Firebase user id.
        provider.registerToTTID(firebaseAnalytics::setUserId);
    }
}
