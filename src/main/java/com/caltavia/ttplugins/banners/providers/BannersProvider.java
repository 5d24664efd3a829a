/*
 * Base for banner sources. It looks up the app info, analytics and session services, and converts
 * the given banner size from dp to pixels using the activity's display metrics. Subclasses supply
 * notifyShow and getView, while the load-failure and pre-show hooks default to doing nothing.
 */
package com.caltavia.ttplugins.banners.providers;

import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.interfaces.Analytics;

public abstract class BannersProvider {

    /**
     * Read by BannerManager.show() to decide whether this source can be displayed.
     */
    public boolean loaded;
    public int pixelHeight;
    public int pixelWidth;
    public int rawHeight;
    public int rawWidth;
    public String adNetwork;
    public final BannerProviderListener listener;
    public final TTPAppInfo appInfo;
    public final Analytics analytics;
    public final TTPSessionMgr sessionMgr;

    public BannersProvider(
            TTPServiceManager.ServiceMap serviceMap,
            Pair<Integer, Integer> bannerSize,
            BannerProviderListener listener){
        this.listener = listener;
        appInfo = serviceMap.getService(TTPAppInfo.class);
        analytics = serviceMap.getService(Analytics.class);
        sessionMgr = serviceMap.getService(TTPSessionMgr.class);
        // If anything here throws, the exception is printed and construction continues, with any
        // size field not yet assigned left at 0.
        try{
            DisplayMetrics newMetrics = new DisplayMetrics();
            newMetrics.setTo(appInfo.getActivity().getResources().getDisplayMetrics());

            rawWidth = bannerSize.first;
            rawHeight = bannerSize.second;

            // dp to px: 320 dp at density 2.0 gives 640 px, and the int cast drops any fraction.
            pixelWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rawWidth, newMetrics);
            pixelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rawHeight, newMetrics);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void notifyShow();
    public void onLoadFailed(boolean sendDebugViewNull){}
    /**
     * Called by ShowBannerOnUiTask just before getView.
     */
    public void onBeforeShow() {}

    @Override
    public final String toString() {
        return getClass().getSimpleName();
    }

    public abstract View getView();
}
