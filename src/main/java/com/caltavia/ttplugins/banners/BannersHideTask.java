package com.caltavia.ttplugins.banners;

import android.view.View;

/**
 * Executor task of a hide or pause: on the UI thread, takes the banner views out of the layout and
 * hides the strip, undoing ShowBannerOnUiTask.
 */
public final class BannersHideTask implements Runnable {

    public final BannerManager manager;

    public BannersHideTask(BannerManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.appInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                manager.bannerLayout.removeAllViews();
                manager.bannerLayout.setVisibility(View.GONE);
            }
        });
    }
}
