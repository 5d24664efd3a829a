/*
 * Runs on the manager's executor and logs which provider is being displayed. It then hands the
 * actual view swap to ShowBannerOnUiTask on the activity's UI thread, since Android views may only
 * be changed there.
 */
package com.caltavia.ttplugins.banners;

import android.util.Log;

import com.caltavia.ttplugins.banners.providers.BannersProvider;

/**
 * Runnable that starts displaying a banner. Scheduled on the executor by
 * {@link BannerManager#chooseProvider(int)}.
 */
public final class StartBannerDisplayTask implements Runnable {

    public final BannerManager manager;
    public final BannersProvider provider;

    public StartBannerDisplayTask(BannerManager manager, BannersProvider provider) {
        this.manager = manager;
        this.provider = provider;
    }

    @Override
    public void run() {
        Log.v("TTPBannersManager", "displayBanner:: " + provider.getClass().getSimpleName());
        manager.appInfo.getActivity().runOnUiThread(new ShowBannerOnUiTask(manager, provider));
    }
}
