package com.caltavia.ttplugins.core.interfaces;

import java.util.Map;

import org.json.JSONObject;

/** The analytics service: events and user properties of every other service reach it. */
public interface Analytics {
    void logEvent(long type, String name, JSONObject params, boolean a, boolean b);

    void logEvent(long type, String name, JSONObject params, boolean a);

    boolean isDebugEvents();

    void setUserProperties(Map<String, String> properties);

    void forgetUser();

    void setTTIDProvider(TTIDProvider provider);
}
