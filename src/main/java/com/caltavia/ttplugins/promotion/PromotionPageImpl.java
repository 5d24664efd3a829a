package com.caltavia.ttplugins.promotion;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the promotion page of each configured location: gets its content.json from the server and
 * loads its ad units off the UI thread. The game asks isReady before it shows a location, and
 * reports impressions and clicks by adUnitId.
 */
public final class PromotionPageImpl implements PromotionListener {
    private static final String LOG_TAG = "PromotionPage";

    public final TTPAppInfo appInfo;
    public final AdUnitManager adUnitManager;
    public final ImpressionDispatcher dispatcher;
    public final Map<String, PromotionPageLoader> loaders = new LinkedHashMap<>();
    // Per location: true once loaded, false once its load failed; absent while loading.
    public final Map<String, Boolean> loaded = new ConcurrentHashMap<>();
    public final String serverDomain;

    public PromotionPageImpl(TTPServiceManager.ServiceMap serviceMap, JSONObject params) {
        appInfo = serviceMap.getService(TTPAppInfo.class);
        adUnitManager = new AdUnitManager(appInfo, serviceMap);
        dispatcher = new ImpressionDispatcher(serviceMap.getService(TTPHttpConnectorFactory.class));
        serverDomain = params.optString("serverDomain");
        JSONArray locations = params.optJSONArray("locations");
        for (int i = 0; locations != null && i < locations.length(); i++) {
            PromotionPageLoader loader = new PromotionPageLoader(serviceMap, adUnitManager, this);
            loader.location = locations.optString(i);
            loaders.put(loader.location, loader);
        }
        // Downloads are synchronous, so the locations load one after the other on their own thread.
        new Thread(() -> {
            for (PromotionPageLoader loader : loaders.values()) {
                load(loader);
            }
        }).start();
    }

    /** Saves the server's content into the location's content.json (the stored one stays if none comes), then loads it. */
    private void load(PromotionPageLoader loader) {
        String path = loader.cacheDir + loader.location + "/content.json";
        String content = loader.httpConnectorFactory.createHttpConnector()
                .startDownload(serverDomain + "/promotion/" + appInfo.getAppId() + "/" + loader.location + ".json");
        if (content != null) {
            loader.fileUtils.saveStringToFile(path, content);
        }
        content = loader.fileUtils.getStringFromFile(path);
        try {
            if (content != null && loader.parseConfig(new JSONObject(content))) {
                loader.loadPromotion(loader.location, false, null);
                return;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "content.json of " + loader.location + " is not json: " + e.getMessage());
        }
        onPromotionLoadFailed(loader.location);
    }

    public boolean isReady(String location) {
        PromotionPageLoader loader = loaders.get(location);
        return loader != null && loader.isReady();
    }

    @Override
    public void onPromotionLoaded(String location) {
        Log.v(LOG_TAG, "loaded " + location);
        loaded.put(location, true);
    }

    @Override
    public void onPromotionLoadFailed(String location) {
        Log.v(LOG_TAG, "load failed " + location);
        loaded.put(location, false);
    }

    @Override
    public void onImpression(String adUnitId) {
        AdUnit adUnit = adUnitManager.adUnits.get(adUnitId);
        if (adUnit != null) {
            adUnit.recordImpression();
            String url = adUnit.json.optString("impressionUrl");
            if (!url.isEmpty()) {
                dispatcher.executor.execute(new ImpressionSender(dispatcher, url));
            }
        }
    }

    @Override
    public void onClick(String adUnitId) {
        AdUnit adUnit = adUnitManager.adUnits.get(adUnitId);
        if (adUnit != null) {
            adUnit.recordClick();
        }
    }
}
