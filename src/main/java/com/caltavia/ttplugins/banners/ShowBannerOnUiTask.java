package com.caltavia.ttplugins.banners;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.caltavia.ttplugins.banners.providers.BannersProvider;
import com.caltavia.ttplugins.banners.providers.HouseAdsBannersProvider;
import com.caltavia.ttplugins.banners.providers.HouseAdsHideTask;

/**
 * Runnable that actually shows a banner on the UI thread. Scheduled by
 * {@link StartBannerDisplayTask}. Removes any existing ad view, fetches a new view
 * from the provider, creates layout params, adds the view, and notifies the provider.
 */
public final class ShowBannerOnUiTask implements Runnable {

    public final BannerManager manager;
    public final BannersProvider provider;

    public ShowBannerOnUiTask(BannerManager manager, BannersProvider provider) {
        this.manager = manager;
        this.provider = provider;
    }

    @Override
    public void run() {
        // remove existing banner from screen
        if (manager.currentView != null) {
            // The previous view is removed before the null check below, so a failed show leaves no
            // banner on screen.
            manager.bannerLayout.removeView(manager.currentView);
            // chooseProvider sets currentProviderType before queuing this work, so this is the state being
            // switched to.
            if (manager.currentProviderType == 2) {
                HouseAdsBannersProvider houseAdsProvider = manager.houseAdsProvider;
                houseAdsProvider.appInfo.getActivity().runOnUiThread(new HouseAdsHideTask(houseAdsProvider));
            }
        }

        provider.onBeforeShow();

        View view = provider.getView();
        if (view == null) {
            // true also logs a debugViewNull event in the Admob provider.
            provider.onLoadFailed(true);
            return;
        }

        // remove view from its existing parent
        if (view.getParent() != null) {
            // A view can have only one parent; addView below would throw IllegalStateException
            // otherwise.
            Log.d("TTPBannersManager", "displayBanner::remove view from parent view");
            Log.d("TTPBannersManager", "displayBanner::child views in mBannerLayout before removing: " + manager.bannerLayout.getChildCount());
            ((ViewGroup) view.getParent()).removeView(view);
            Log.d("TTPBannersManager", "displayBanner::child views in mBannerLayout after removing: " + manager.bannerLayout.getChildCount());
        }

        // size the ad view to the provider's banner size in pixels
        FrameLayout.LayoutParams adLayoutParams =
                new FrameLayout.LayoutParams(provider.pixelWidth, provider.pixelHeight);
        /*Mintegral related code*/
        String adNetworkCopy = provider.adNetwork;
        if (adNetworkCopy != null && adNetworkCopy.equals("admob-mintegral")) {
            Log.d("TTPBannersManager", "mbk:: Change layout");
            // Mintegral banners fill the layout instead of using the fixed pixel size.
            adLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
        } else {
            Log.d("TTPBannersManager", "mbk:: not Mintegral");
        }
        adLayoutParams.gravity = Gravity.CENTER;
        // Views from networks starting with "max" keep their own layout params; a null network
        // gets the centered params.
        if (adNetworkCopy == null || !adNetworkCopy.startsWith("max")) {
            view.setLayoutParams(adLayoutParams);
        }

        // show the selected view
        manager.bannerLayout.addView(view);
        // Tracked so the next show removes it first.
        manager.currentView = view;
        manager.bannerLayout.setVisibility(View.VISIBLE);

        // The provider is notified only after the view is attached and the layout is visible.
        provider.notifyShow();
    }
}
