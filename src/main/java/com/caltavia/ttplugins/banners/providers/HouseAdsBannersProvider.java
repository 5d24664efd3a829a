/*
 * Shows a house-ads banner in a WebView and keeps a cached JSON list of promoted apps in step with
 * which of them are installed locally. The constructor reads the "banners" configuration,
 * registers the provider with the app life cycle and, when present, the Elephant service, then
 * starts a background BannerProviderHolder. onInstalledAppsUpdated writes a corrected copy to
 * houseAds_new.json, and onBeforeShow promotes that copy over houseAds.json before loading the
 * page. Both methods, and loadJsonFile, resolve files under the cache directory's "ttp/houseads/"
 * folder.
 */
package com.caltavia.ttplugins.banners.providers;

import android.graphics.Color;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewAssetLoader;

import com.caltavia.ttplugins.banners.SecondaryBannerListener;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HouseAdsBannersProvider extends BannersProvider implements Elephant.Listener {
    public final TTPFileUtils fileUtils = new TTPFileUtils();
    public final TTPHttpConnectorFactory httpConnectorFactory;
    public final boolean disabled;
    public WebView webView;
    public boolean navigationBlocked = false;
    public final String serverDomain;
    public final Elephant elephant;
    public final PrivacySettings privacySettings;

    /**
     * Assumes the service map holds TTPConfiguration and TTPAppLifeCycleMgr, since both are
     * dereferenced without a null check; Elephant and PrivacySettings may be absent.
     */
    public HouseAdsBannersProvider(
        TTPServiceManager.ServiceMap serviceMap,
        Pair<Integer, Integer> bannerSize,
        SecondaryBannerListener listener
    ) {
        super(serviceMap, bannerSize, listener);
        adNetwork = "HouseAds";
        elephant = serviceMap.getService(Elephant.class);
        // Without Elephant the provider gets no Elephant callbacks, and onInstalledAppsUpdated
        // treats every app as not installed.
        if (elephant != null) {
            elephant.addListener(this);
        }
        TTPConfiguration ttpConfiguration = serviceMap.getService(TTPConfiguration.class);
        JSONObject configuration = ttpConfiguration.getConfiguration("banners");
        serverDomain = configuration.optString("houseAdsServerDomain", "banners.example");
        httpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory.class);
        // Read once here, so a configuration change after construction does not enable or disable
        // the banner.
        disabled = configuration.optBoolean("houseAdsDisabled", false);
        TTPAppLifeCycleMgr appLifeCycle = serviceMap.getService(TTPAppLifeCycleMgr.class);
        appLifeCycle.register(new HouseAdsLifeCycleListener(this));
        privacySettings = serviceMap.getService(PrivacySettings.class);
        // Started last: the holder reads the fields assigned above.
        Log.e("TTPHouseAdsBannersProvider", "unzipHouseAds called");
        new Thread(new BannerProviderHolder(this)).start();
    }

    @Override
    public final View getView() {
        // Returns null until setUpWebView has assigned the WebView.
        return webView;
    }

    @Override
    public final void onBeforeShow() {
        // A disabled provider reports failure on every show attempt and never touches the WebView
        // or the JSON files.
        if (disabled) {
            listener.onBannerFailed();
            return;
        }
        // Width and height go into the query string so the page can lay itself out at the banner
        // size; the host is the asset loader's default domain, not a remote server.
        String url =
            "https://" +
            WebViewAssetLoader.DEFAULT_DOMAIN +
            "/houseads/index.html?height=" +
            rawHeight +
            "&width=" +
            rawWidth +
            "&idfa=" +
            TTPUtils.getAdvertisingId();
        Log.d("TTPHouseAdsBannersProvider", "load: " + url);

        // promote a pending configuration written by onInstalledAppsUpdated
        String rootDirPath = appInfo.getCacheDir() + "/ttp/houseads/";
        String newFileName = rootDirPath + "houseAds_new.json";
        String originalHouseAdsFileName = rootDirPath + "houseAds.json";
        // Remove-then-rename replaces the live configuration only when an update is pending, so an
        // unchanged houseAds.json is kept as is.
        if (fileUtils.isFileExist(newFileName)) {
            fileUtils.removeFile(originalHouseAdsFileName);
            fileUtils.rename(newFileName, originalHouseAdsFileName);
        }
        Log.d("TTPHouseAdsBannersProvider", "load::url=" + url);

        // webView must already be set by setUpWebView, or this call fails on null.
        webView.loadUrl(url);
        // Reported right after loadUrl is issued, without waiting for the page to finish loading.
        listener.onBannerShown();
    }

    /** update the installation statuses in HouseAds configuration */
    @Override
    public final void onInstalledAppsUpdated() {
        Log.d("TTPHouseAdsBannersProvider", "onInstalledAppsUpdated: ");
        Log.d("TTPHouseAdsBannersProvider", "updateInstallationStatusForHouseAdsConfiguration: ");

        // The pending file is read first so that repeated updates before the next show build on
        // the latest edits instead of the older live file.
        JSONObject jsonData = loadJsonFile("houseAds_new.json");
        if (jsonData == null) {
            jsonData = loadJsonFile("houseAds.json");
        }

        if (jsonData == null) {
            return;
        }
        try {
            if (!jsonData.has("apps")) {
                Log.e(
                    "TTPHouseAdsBannersProvider",
                    "updateInstallationStatusForHouseAdsConfiguration failed - app list is empty.");
                return;
            }
            JSONArray apps = jsonData.getJSONArray("apps");
            boolean wasHouseAdsConfigModified = false;
            for (int i = 0; i < apps.length(); ++i) {
                JSONObject appData = apps.getJSONObject(i);
                String bundleId = appData.getString("bundleId");
                // An app counts as installed only if Elephant exists and reports it as local.
                boolean bundleIdInstalled =
                    (elephant != null) && elephant.isLocalApp(bundleId);
                boolean bundleIdInConfig = appData.optBoolean("installed");
                // The has check forces the key to be written even when the value matches; for an
                // app with no "installed" key that is not installed, optBoolean gives false, equal
                // to bundleIdInstalled, yet the entry is still set to false and the file saved.
                if ((bundleIdInstalled != bundleIdInConfig) || !appData.has("installed")) {
                    appData.put("installed", bundleIdInstalled);
                    wasHouseAdsConfigModified = true;
                }
            }
            // Nothing is written when every entry already matches, so no promotion happens on the
            // next show.
            if (!wasHouseAdsConfigModified) {
                return;
            }

            String rootDirPath = appInfo.getCacheDir() + "/ttp/houseads/";
            String newFileName = rootDirPath + "houseAds_new.json";
            // Writes only the pending file; the live houseAds.json is swapped in by onBeforeShow.
            fileUtils.removeFile(newFileName);
            fileUtils.saveStringToFile(newFileName, jsonData.toString());
        } catch (JSONException e) {
            Log.e(
                "TTPHouseAdsBannersProvider",
                "updateInstallationStatusForHouseAdsConfiguration failed to save modified house ads configuration");
            return;
        }
    }

    @Override
    public final void notifyShow() {}

    /**
     * Reuses an existing WebView and reapplies all settings and the client, so calling it again is
     * harmless to the view's identity.
     */
    public static void setUpWebView(HouseAdsBannersProvider adsProvider) {
        WebView.setWebContentsDebuggingEnabled(true);
        if (adsProvider.webView == null) {
            adsProvider.webView = new WebView(adsProvider.appInfo.getActivity());
        }
        adsProvider.webView.getSettings().setJavaScriptEnabled(true);
        // The page is served by HouseAdsWebViewClient's asset loader, so it reads no other file.
        adsProvider.webView.getSettings().setAllowFileAccessFromFileURLs(false);
        adsProvider.webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        adsProvider.webView.getSettings().setAllowFileAccess(false);
        adsProvider.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        adsProvider.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        adsProvider.webView.getSettings().setBuiltInZoomControls(false);
        adsProvider.webView.setBackgroundColor(Color.TRANSPARENT);
        adsProvider.webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // TouchConsumer receives every touch on the banner before the WebView's own handling.
        adsProvider.webView.setOnTouchListener(new TouchConsumer());
        adsProvider.webView.setWebViewClient(new HouseAdsWebViewClient(adsProvider));
    }

    /**
     * Returns null for a missing file, empty content or unparsable JSON, which lets
     * onInstalledAppsUpdated fall back from the pending file to the live one.
     */
    public final JSONObject loadJsonFile(String fileName) {
        String rootDirPath = appInfo.getCacheDir() + "/ttp/houseads/";
        String filepath = rootDirPath + fileName;
        if (!fileUtils.isFileExist(filepath)) {
            Log.e(
                "TTPHouseAdsBannersProvider",
                "getJsonData failed, file: " + filepath + " does not exist");
            return null;
        }
        String content = fileUtils.getStringFromFile(filepath);
        if (content == null || content.isEmpty()) {
            Log.e(
                "TTPHouseAdsBannersProvider",
                "getJsonData failed to read house ads configuration");
            return null;
        }

        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(content);
        } catch (JSONException e) {
            Log.e("TTPHouseAdsBannersProvider", "failed to parse json, exception: " + e.getMessage());
        }
        if (jsonData == null) {
            Log.e(
                "TTPHouseAdsBannersProvider",
                "getJsonData failed to parse house ads configuration");
            return null;
        }
        return jsonData;
    }

    public final boolean downloadThumbnail(
        HttpConnector httpConnector,
        String url,
        String dstDir
    ) {
        int lastSlashPos = url.lastIndexOf('/');
        String dstFile = dstDir + '/' + url.substring(lastSlashPos + 1);

        // An existing file counts as success without a network call; otherwise the result is
        // whatever startDownload reports.
        if (fileUtils.isFileExist(dstFile)) {
            return true;
        } else if (!httpConnector.startDownload(url, dstDir)) {
            Log.e(
                "TTPHouseAdsBannersProvider",
                "BannersConfiguration getThumbnail failed to download thumbnail: " + url);
            return false;
        }
        return true;
    }
}
