/*
 * Receives ad events from the Admob banner service and updates the AdmobBannersProvider reached
 * through the InitBannersTask that created this listener. A load or a failure clears
 * requestPending, so the next scheduled request can go out. A load records the ad network, marks
 * the provider loaded and reports onBannerShown; a failure goes through onLoadFailed. Revenue data
 * is tagged with the ad unit and forwarded.
 */
package com.caltavia.ttplugins.banners.providers;

import android.util.Log;

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersListener;

import org.json.JSONException;
import org.json.JSONObject;

/** Admob ad listener that handles ad lifecycle callbacks. */
public final class AdmobBannerListener implements TTPBannersListener {

    public final InitBannersTask initTask;

    public AdmobBannerListener(InitBannersTask initTask) {
        this.initTask = initTask;
    }

    @Override
    public void onAdClosed() {
        Log.v("TTPAdmobBannersProvider", "AdListener:: onAdClosed");
    }

    @Override
    public void onAdFailedToLoad(String errorMessage) {
        Log.v("TTPAdmobBannersProvider", "AdListener:: onAdFailedToLoad - "+errorMessage);
        // Cleared before onLoadFailed so the next timer tick can request again.
        initTask.provider.requestPending.set(false);
        initTask.provider.onLoadFailed(false);
    }

    @Override
    public void onAdLoaded(String adNetwork) {
        initTask.provider.requestPending.set(false);
        // Used later for the display layout and for the debugViewNull event if the view turns out
        // null.
        initTask.provider.adNetwork = adNetwork;
        Log.v("TTPAdmobBannersProvider", "AdListener:: onAdLoaded:adNetwork=" + initTask.provider.adNetwork);
        initTask.provider.loaded = true;
        initTask.provider.listener.onBannerShown();
    }

    @Override
    public void onAdOpened() {
        Log.v("TTPAdmobBannersProvider", "AdListener:: onAdOpened");
    }

    @Override
    public void onAdClicked() {
        Log.v("TTPAdmobBannersProvider", "AdListener:: onAdClicked");
    }

    @Override
    public void onILRD(JSONObject params) {
        Log.d("TTPAdmobBannersProvider", "request: paidEventHandler block called");
        if (params != null) {
            // If the put fails, the payload is still forwarded without the ad unit.
            try {
                params.put("adUnitID", initTask.provider.adUnitId);
            } catch (JSONException ignored) {
            }
        }
        initTask.provider.listener.onILRD(params);
    }

    @Override
    public void disablePendingResponse() {
        initTask.provider.requestPending.set(false);
    }
}
