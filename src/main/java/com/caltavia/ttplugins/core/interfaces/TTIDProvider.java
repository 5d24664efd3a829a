/*
 * Gives the TTID now, or later through a registered Listener.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface TTIDProvider {
    String getTTID();

    void registerToTTID(Listener listener);

    interface Listener {
        void onReceivedTTID(String ttid);
    }
}
