/*
 * Told of each consent change made after the server load was attempted, along with where the
 * change came from.
 */
package com.caltavia.ttplugins.privacysettings.consent;

public interface ConsentStateListener {
    void onConsentStateChanged(ConsentSource source);
}
