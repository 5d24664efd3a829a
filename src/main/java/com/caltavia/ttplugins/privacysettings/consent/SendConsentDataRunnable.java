package com.caltavia.ttplugins.privacysettings.consent;

/** Sends the GDPR consent; the jurisdiction counts as sending from the moment this is made. */
public class SendConsentDataRunnable implements Runnable {
    private final GdprConsentJurisdiction jurisdiction;

    public SendConsentDataRunnable(GdprConsentJurisdiction jurisdiction) {
        this.jurisdiction = jurisdiction;
        jurisdiction.sendingConsentData = true;
    }

    @Override
    public void run() {
        jurisdiction.sendConsentData();
    }
}
