// Stand-in for Firebase Analytics (not served by any registry): records logged events, user
// properties, the user id and consent, readable by the host.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {
    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    private static FirebaseAnalytics instance;

    private final List<Map.Entry<String, Bundle>> loggedEvents = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();
    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);
    private String userId;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        loggedEvents.add(new AbstractMap.SimpleImmutableEntry<>(name, params == null ? new Bundle() : new Bundle(params)));
    }

    /** A null value removes the property. */
    public synchronized void setUserProperty(String name, String value) {
        if (value == null) userProperties.remove(name);
        else userProperties.put(name, value);
    }

    /** Merges the given types into the consent state. */
    public synchronized void setConsent(Map<ConsentType, ConsentStatus> consentSettings) { consent.putAll(consentSettings); }

    public synchronized void setUserId(String id) { userId = id; }

    /** Forgets the events, user properties and user id recorded so far. */
    public synchronized void resetAnalyticsData() {
        loggedEvents.clear();
        userProperties.clear();
        userId = null;
    }

    /** The events logged so far, in order: name and parameters. */
    public synchronized List<Map.Entry<String, Bundle>> getLoggedEvents() { return new ArrayList<>(loggedEvents); }

    public synchronized Map<String, String> getUserProperties() { return new HashMap<>(userProperties); }

    public synchronized Map<ConsentType, ConsentStatus> getConsent() { return new EnumMap<>(consent); }
}
