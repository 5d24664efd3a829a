package com.caltavia.ttplugins.privacysettings.consent;

/** What the jurisdictions tell once a request to the privacy server is done. */
public interface ConsentEventListener {
    void onServerActionFinished();

    void onForgetMe();
}
