/*
 * Primary banner source backed by the ad provider service's banners provider. Construction
 * initializes the banner service at once if mediation is ready; otherwise it registers an
 * AdmobInitListener to do so later. Initialization itself runs as InitBannersTask on the UI
 * thread. The provider counts as enabled only with a non-empty adUnitId and initialized mediation.
 * It forwards show, view and failure handling to the underlying provider and its listener.
 */
package com.caltavia.ttplugins.banners.providers;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.caltavia.ttplugins.banners.PrimaryBannerListener;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdmobBannersProvider extends BannersProvider {

    public String adUnitId;
    /**
     * Set when a request is issued, and cleared by the ad listener on load, on failure or on
     * disablePendingResponse.
     */
    public final AtomicBoolean requestPending;
    public final JSONObject config;
    public final TTPAdProvider adProvider;
    public final TTPBannersAdProvider bannersProvider;

    public AdmobBannersProvider(
            JSONObject config,
            TTPServiceManager.ServiceMap serviceMap,
            Pair<Integer, Integer> bannerSize,
            PrimaryBannerListener listener) {
        super(serviceMap, bannerSize, listener);
        loaded = false;
        this.config = config;
        requestPending = new AtomicBoolean(false);
        adProvider = serviceMap.getService(TTPAdProvider.class);
        bannersProvider = adProvider.getBannersAdProvider();

        Log.d("TTPAdmobBannersProvider", "initAdmob:");
        if (adProvider.isMediationInitiated()) {
            Log.d("TTPAdmobBannersProvider", "initAdmob::admobInitialized");
            // With forceInit false, initialization happens only when adUnitId is set and the
            // banner service isn't initialized yet.
            initBannersService(false);
        } else {
            adProvider.register(new AdmobInitListener(this));
        }
    }

    public void initBannersService(Boolean forceInit) {
        Log.v("TTPAdmobBannersProvider", "initBannersService:key=" + adUnitId);
        // Without mediation nothing is posted, even when forceInit is true.
        if (!adProvider.isMediationInitiated()) {
            return;
        }
        // && binds tighter than ||. This runs for a non-empty key on an uninitialized provider, or
        // whenever forceInit is true.
        if (!TextUtils.isEmpty(adUnitId) && !bannersProvider.isInitialized() || forceInit) {
            // InitBannersTask installs the ad listener, initializes the service and then signals
            // onInitialized.
            appInfo.getActivity().runOnUiThread(new InitBannersTask(this, forceInit));
        } else {
            Log.v("TTPAdmobBannersProvider", "initBannersService: already initialized or empty key");
        }
    }

    @Override
    public void notifyShow() {
        Log.d("TTPAdmobBannersProvider", "notifyShow");
        bannersProvider.notifyShow();
    }

    @Override
    public void onLoadFailed(boolean sendDebugViewNull) {
        // Marking the provider unloaded first means show() won't choose Admob until another load
        // succeeds.
        loaded = false;
        listener.onBannerFailed();
        // ShowBannerOnUiTask passes true when getView returns null; the ad listener's load
        // failures pass false and only notify the listener.
        if (sendDebugViewNull) {
            try {
                JSONObject adParams = new JSONObject();
                adParams.put("adProvider", adNetwork == null ? "admob-unknown" : adNetwork);
                adParams.put("adType", "BANNERS");
                // Skipped when no Analytics service was found in the service map.
                if (analytics != null) {
                    analytics.logEvent(2L, "debugViewNull", adParams, false, true);
                }
            } catch (JSONException ex) {
                Log.e("TTPAdmobBannersProvider", "failed to sendDebugViewNullEvent to log. exception -" + ex);
                ex.printStackTrace();
            }
        }
    }

    public boolean isEnabled() {
        // Checked on each call, so it turns true once mediation finishes initializing.
        return adUnitId != null && !adUnitId.isEmpty() && adProvider.isMediationInitiated();
    }

    /** @return the Admob banner ad view */
    @Override
    public View getView() {
        return bannersProvider.getAdView();
    }

}
