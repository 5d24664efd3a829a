package com.caltavia.ttplugins.core.interfaces;

/** Knows which apps of the same maker are installed on the device. */
public interface Elephant {
    void addListener(Listener listener);

    boolean isLocalApp(String bundleId);

    interface Listener {
        void onInstalledAppsUpdated();
    }
}
