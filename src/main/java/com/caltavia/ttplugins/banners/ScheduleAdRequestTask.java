/*
 * Requests an Admob banner when the provider is enabled and no request is in flight. It then
 * restarts a one-shot Timer that runs AdRequestTimerTask after adDisplayTime seconds, and records
 * when that timer started.
 */
package com.caltavia.ttplugins.banners;

import android.util.Log;

import com.caltavia.ttplugins.banners.providers.AdmobBannersProvider;
import com.caltavia.ttplugins.core.common.TTPUtils;

import java.util.Timer;

/**
 * Runnable that performs the actual ad request and schedules the next one.
 */
public final class ScheduleAdRequestTask implements Runnable {

    public final TTPBanners banners;

    public ScheduleAdRequestTask(TTPBanners banners) {
        this.banners = banners;
    }

    @Override
    public void run() {
        Log.w("TTPBanners", "requestAd:: requesting ad");
        AdmobBannersProvider admobProvider = this.banners.bannersManager.admobProvider;
        Log.v("TTPAdmobBannersProvider", "request:: enabled = " + admobProvider.isEnabled() + ", pendingResponse = " + admobProvider.requestPending);
        // requestPending stays true until the ad listener reports a load, a failure or
        // disablePendingResponse, so overlapping ticks don't issue duplicate requests.
        if (admobProvider.isEnabled() && !admobProvider.requestPending.get()) {
            admobProvider.requestPending.set(true);
            admobProvider.bannersProvider.requestBanner();
        }

        // Seconds to milliseconds, e.g. 30 becomes 30000.
        int timerInterval = this.banners.adDisplayTime * 1000;
        Log.d("TTPBanners", "scheduleAdRequest:: " + timerInterval);

        // Any earlier timer is cancelled and dropped, so only one pending request timer exists at
        // a time.
        if (this.banners.adTimer != null) {
            Log.d("TTPBanners", "scheduleAdRequest:: timer was not null");
            this.banners.adTimer.cancel();
            this.banners.adTimer.purge();
            this.banners.adTimer = null;
        }

        this.banners.adTimer = new Timer();
        this.banners.adTimer.schedule(
                new AdRequestTimerTask(this.banners),
                timerInterval);
        this.banners.adTimerStartMillis = TTPUtils.nowInMillis();
    }
}
