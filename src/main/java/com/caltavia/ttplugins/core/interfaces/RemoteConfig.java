package com.caltavia.ttplugins.core.interfaces;

import org.json.JSONObject;

/** Supplied by the game when it has remote configuration. */
public interface RemoteConfig {
    boolean isEnabled();

    void addListener(Listener listener);

    interface Listener {
        void onRemoteConfigReady(JSONObject params);
    }
}
