package com.caltavia.ttplugins.privacysettings.consent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caltavia.ttplugins.core.common.TTPUtils;

/** Keeps the consent's connection state; back online, it retries the user id and the pending sends. */
public class ConnectivityChangeReceiver extends BroadcastReceiver {
    private final TTPConsent consent;

    public ConnectivityChangeReceiver(TTPConsent consent) {
        this.consent = consent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consent.mConnected = TTPUtils.isNetworkAvailable(context);
        if (consent.mConnected) {
            consent.getUserIdFromServer();
            consent.manageConsent();
        }
    }
}
