package com.caltavia.ttplugins.banners.providers;

import android.util.Log;

import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs on its own thread: fetches the house-ads package (index.html and houseAds.json, then the
 * thumbnails houseAds.json lists) from serverDomain into the cache's ttp/houseads/, updates the
 * apps' installed flags, then, once consent is known (at once without a PrivacySettings service),
 * posts the ready task on the UI thread. That task lifts the banners' CONSENT block, so it is
 * posted even when the fetch fails: the files already there are used, and a page that can't load
 * clears loaded through HouseAdsWebViewClient.
 */
public final class BannerProviderHolder implements Runnable, PrivacySettings.Listener {

    public final HouseAdsBannersProvider provider;
    private final AtomicBoolean posted = new AtomicBoolean(false);
    private volatile Runnable readyTask;

    public BannerProviderHolder(HouseAdsBannersProvider provider) {
        this.provider = provider;
    }

    @Override
    public void run() {
        String rootDirPath = provider.appInfo.getCacheDir() + "/ttp/houseads/";
        String url = provider.serverDomain + "/houseads/" + provider.appInfo.getAppId() + "/";
        HttpConnector connector = provider.httpConnectorFactory.createHttpConnector();
        boolean fetched = connector.startDownload(url + "index.html", rootDirPath)
                && connector.startDownload(url + "houseAds.json", rootDirPath);
        if (fetched) {
            // The fresh configuration replaces any pending one; its installed flags are set below.
            provider.fileUtils.removeFile(rootDirPath + "houseAds_new.json");
            JSONObject configuration = provider.loadJsonFile("houseAds.json");
            JSONArray apps = configuration == null ? null : configuration.optJSONArray("apps");
            for (int i = 0; apps != null && i < apps.length(); i++) {
                String thumbnail = apps.optJSONObject(i).optString("thumbnail", "");
                if (!thumbnail.isEmpty()) {
                    provider.downloadThumbnail(connector, thumbnail, rootDirPath + "thumbnails");
                }
            }
            provider.onInstalledAppsUpdated();
        } else {
            Log.e("TTPHouseAdsBannersProvider", "unzipHouseAds failed to fetch " + url);
        }
        readyTask = fetched ? new BannerProviderReadyTask(this) : new BannerProviderShowTask(this);
        PrivacySettings privacySettings = provider.privacySettings;
        if (privacySettings != null && privacySettings.getConsent() == ConsentType.UNKNOWN) {
            privacySettings.addListener(this);
        } else {
            onConsentUpdate();
        }
    }

    @Override
    public void onConsentUpdate() {
        if (!posted.getAndSet(true)) {
            provider.appInfo.getActivity().runOnUiThread(readyTask);
        }
    }
}
