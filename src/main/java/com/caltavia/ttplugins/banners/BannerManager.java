/*
 * Decides which of two banner sources is on screen: an Admob-backed primary or a house-ads
 * secondary. show() picks a mode from which provider is enabled and loaded, and queues a
 * BannerModeTask on the single-thread executor. chooseProvider maps a requested mode through
 * BannerTypeResolver to an action that displays one provider and hides the other, or hides both.
 * Both provider listeners call back into this manager and share showRequested, currentProviderType
 * and currentView with the display tasks. onInit gates the one-time readiness step on the
 * house-ads provider's initialization.
 */
package com.caltavia.ttplugins.banners;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.caltavia.ttplugins.banners.providers.AdmobBannersProvider;
import com.caltavia.ttplugins.banners.providers.HouseAdsBannersProvider;
import com.caltavia.ttplugins.banners.providers.HouseAdsHideTask;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class BannerManager {

    public final BannersRef bannersRef;
    public final TTPAppInfo appInfo;
    public final HouseAdsBannersProvider houseAdsProvider;
    public final AdmobBannersProvider admobProvider;

    /**
     * One worker thread, so mode and state tasks submitted here run in submission order; the view
     * changes they trigger are then posted to the UI thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public boolean initialized = false;
    // 1 = admob banner, 2 = house ads banner, 3 = no banner
    public int currentProviderType = 3;
    /**
     * Set by show() and not cleared in this class; the listeners queue BannerStateTask work only
     * once it is true.
     */
    public boolean showRequested;

    public final FrameLayout bannerLayout;
    /**
     * The view currently added to bannerLayout; it is nulled when switching to no banner, so the
     * next display has nothing to remove.
     */
    public View currentView;

    public BannerManager(JSONObject config, TTPServiceManager.ServiceMap serviceMap, FrameLayout bannerFrameLayout, TTPBannersAdProvider bannersAdProvider, BannersRef bannersRef) {
        this.bannersRef = bannersRef;
        bannerLayout = bannerFrameLayout;
        appInfo = serviceMap.getService(TTPAppInfo.class);
        houseAdsProvider = new HouseAdsBannersProvider(
                serviceMap,
                bannersAdProvider.getHouseAdsBannerSize(),
                new SecondaryBannerListener(this));
        admobProvider = new AdmobBannersProvider(
                config,
                serviceMap,
                bannersAdProvider.getRealBannerSize(),
                new PrimaryBannerListener(this));
    }

    public void chooseProvider(int adProviderType) {
        Log.v("TTPBannersManager", "chooseProvider:: "+AdProviderType.nameOf(adProviderType)+", current = "+AdProviderType.nameOf(currentProviderType));
        // Asking for the mode already active does nothing, so the same view isn't re-added.
        if (currentProviderType != adProviderType) {
            // The resolver's result picks the branch, not the requested type: 0 shows Admob, 1
            // shows house ads, 2 hides both, and any other value leaves everything unchanged.
            int action = BannerTypeResolver.resolve(adProviderType);

            switch (action){
                case 0:
                    currentProviderType = 1;
                    executor.submit(new StartBannerDisplayTask(this, admobProvider));
                    // House ads are hidden by a task posted to the activity's UI thread, while the
                    // Admob side is hidden directly with notifyHide.
                    houseAdsProvider.appInfo.getActivity().runOnUiThread(new HouseAdsHideTask(houseAdsProvider));
                    break;
                case 1:
                    currentProviderType = 2;
                    executor.submit(new StartBannerDisplayTask(this, houseAdsProvider));
                    Log.d("TTPAdmobBannersProvider", "notifyHide");
                    admobProvider.bannersProvider.notifyHide();
                    break;
                case 2:
                    currentProviderType = 3;
                    currentView = null;
                    Log.d("TTPAdmobBannersProvider", "notifyHide");
                    admobProvider.bannersProvider.notifyHide();
                    houseAdsProvider.appInfo.getActivity().runOnUiThread(new HouseAdsHideTask(houseAdsProvider));
                    break;
            }
        }
    }

    public void show() {
        Log.v("TTPBannersManager", "show");
        showRequested = true;
        // Admob wins when both are ready; for example, Admob enabled but not loaded with house ads
        // loaded gives mode 2.
        if (admobProvider.isEnabled() && admobProvider.loaded) {
            executor.submit(new BannerModeTask(this, 1));
        } else if (!houseAdsProvider.disabled && houseAdsProvider.loaded) {
            executor.submit(new BannerModeTask(this, 2));
        } else {
            executor.submit(new BannerModeTask(this, 3));
        }
    }

    /**
     * The consent step runs once, on the first call from house ads (false). Calls from the Admob
     * listener (true) only request an ad, so an earlier Admob init cannot skip the consent step.
     */
    public static void onInit(BannerManager manager, boolean fromAdmob) {
        if (!manager.initialized) {
            BannersRef bannersRef = manager.bannersRef;
            Log.v("TTPBanners", "onInit");
            if (!fromAdmob) {
                Log.v("TTPBanners", "onInit:: consent was already set - enabling");
                // Moves the banner state to 3 with reason CONSENT before readiness is reported or
                // a pending show is replayed.
                bannersRef.banners.bannerState.transition(3, "CONSENT");
                // Readiness is reported only when a messenger exists, and the notification runs on
                // the UI thread.
                if (bannersRef.banners.unityMessenger != null) {
                    manager.appInfo.getActivity().runOnUiThread(new BannersReadyNotifier(bannersRef.banners));
                }
                // Replays a show() that was requested before initialization finished.
                if (bannersRef.banners.showPending) {
                    Log.v("TTPBanners", "onInit:: show was called while disabled - showing");
                    bannersRef.banners.show();
                }
                manager.initialized = true;
            }
        }
        // Runs on every Admob call, whether or not initialization has already happened.
        if (fromAdmob) {
            manager.bannersRef.banners.requestAd();
        }
    }

}
