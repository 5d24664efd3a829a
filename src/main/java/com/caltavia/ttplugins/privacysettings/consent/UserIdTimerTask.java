package com.caltavia.ttplugins.privacysettings.consent;

import android.util.Log;

import java.util.TimerTask;

/** Asks the server for the user id while it is empty; stops the timer once it is known. */
public class UserIdTimerTask extends TimerTask {
    private final TTPConsent consent;

    public UserIdTimerTask(TTPConsent consent) {
        this.consent = consent;
    }

    @Override
    public void run() {
        if (consent.userIdIsEmpty()) {
            consent.mGetUserIDAttempts++;
            Log.d(TTPConsent.TAG, "UserIdTimerTask:: attempt " + consent.mGetUserIDAttempts);
            consent.getUserIdFromServer();
        } else {
            consent.stopGetUserIDTimer();
        }
    }
}
