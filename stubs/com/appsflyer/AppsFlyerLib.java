// Stand-in for the AppsFlyer Android SDK 6.x (not served by any registry): init, start, event
// logging, the conversion listener and the opt-out (stop). It records what it is given so a host
// can read it, and answers on the main looper; deliverConversionData lets the host hand conversion
// data to the listener.
package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private final List<Map.Entry<String, Map<String, Object>>> loggedEvents = Collections.synchronizedList(new ArrayList<>());
    private volatile String devKey;
    private volatile AppsFlyerConversionListener conversionListener;
    private volatile boolean stopped;

    private AppsFlyerLib() {}

    public static AppsFlyerLib getInstance() { return INSTANCE; }

    private static void post(Runnable task) { new Handler(Looper.getMainLooper()).post(task); }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        if (conversionListener != null) this.conversionListener = conversionListener;
        return this;
    }

    /** onSuccess on the main looper for a non-empty dev key, else onError. */
    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        if (devKey != null) this.devKey = devKey;
        String key = this.devKey;
        post(() -> {
            if (key == null || key.isEmpty()) {
                if (listener != null) listener.onError(1, "No dev key");
                return;
            }
            if (listener != null) listener.onSuccess();
        });
    }

    /** Records the event and answers onSuccess; an empty name, or a stopped SDK, gives onError. */
    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, AppsFlyerRequestListener listener) {
        Map<String, Object> values = eventValues == null ? Collections.emptyMap() : new HashMap<>(eventValues);
        post(() -> {
            String error = eventName == null || eventName.isEmpty() ? "Event name is empty" : stopped ? "SDK is stopped" : null;
            if (error == null) loggedEvents.add(new AbstractMap.SimpleImmutableEntry<>(eventName, values));
            if (listener == null) return;
            if (error == null) listener.onSuccess();
            else listener.onError(1, error);
        });
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener listener) { conversionListener = listener; }

    /** The opt-out: while stopped, events are refused. */
    public void stop(boolean shouldStop, Context context) { stopped = shouldStop; }

    public boolean isStopped() { return stopped; }

    /** Host control: hands conversion data to the registered listener on the main looper. */
    public void deliverConversionData(Map<String, Object> conversionData) {
        post(() -> {
            AppsFlyerConversionListener listener = conversionListener;
            if (listener != null) listener.onConversionDataSuccess(conversionData);
        });
    }

    public String getDevKey() { return devKey; }

    /** The events logged so far, in order: name and values. */
    public List<Map.Entry<String, Map<String, Object>>> getLoggedEvents() {
        synchronized (loggedEvents) { return new ArrayList<>(loggedEvents); }
    }
}
