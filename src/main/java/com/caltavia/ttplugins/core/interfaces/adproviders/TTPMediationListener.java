/*
 * TTPInterstitialImpl registers for this call when mediation has not yet been initiated, and
 * starts caching in it.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPMediationListener {
    void onMediationInit();
}
