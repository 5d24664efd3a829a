/*
 * Provider-level banner callbacks: load with network name, failure with error text, open, click,
 * close, ILRD as JSON, and disablePendingResponse.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

public interface TTPBannersListener {
    void onAdClosed();

    void onAdFailedToLoad(String error);

    void onAdLoaded(String adNetwork);

    void onAdOpened();

    void onAdClicked();

    void onILRD(JSONObject ilrd);

    void disablePendingResponse();
}
