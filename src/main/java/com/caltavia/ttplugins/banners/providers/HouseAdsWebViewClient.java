/*
 * Drives the WebView that shows house ads banners. Requests are served through a
 * WebViewAssetLoader mapped to the cached house ads folder, and a failed main-frame load marks the
 * provider unloaded and reports the failure. While the provider blocks navigation, every link is
 * cancelled. Otherwise, privotec links are parsed into query parameters. Without a view flag such
 * a link opens the promoted app; with one it logs an adShow event and fires the impression URL on
 * a background thread. All other URLs load normally.
 */
package com.caltavia.ttplugins.banners.providers;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import com.caltavia.ttplugins.core.common.TTPAppLauncher;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the house ads banner WebView: load errors, and links using the "privotec" URL scheme.
 */
public final class HouseAdsWebViewClient extends WebViewClient {

    public final HouseAdsBannersProvider provider;
    /**
     * Only paths under /houseads/ on the loader's domain are mapped; for other URLs the loader
     * returns null, and the WebView loads them normally.
     */
    public final WebViewAssetLoader assetLoader;

    public HouseAdsWebViewClient(HouseAdsBannersProvider provider) {
        this.provider = provider;
        // The downloaded house ads folder alone, at https://appassets.androidplatform.net/houseads/
        assetLoader = new WebViewAssetLoader.Builder().addPathHandler("/houseads/",
                new WebViewAssetLoader.InternalStoragePathHandler(provider.appInfo.getActivity(),
                        new File(provider.appInfo.getCacheDir() + "/ttp/houseads"))).build();
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return assetLoader.shouldInterceptRequest(request.getUrl());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Log.v("TTPHouseAdsBannersProvider", "banners: HouseAdsService onBannerShown url: " + url);
    }

    @Override
    public void onReceivedError(
            WebView webView,
            WebResourceRequest webResourceRequest,
            WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);

        Log.v(
                "TTPHouseAdsBannersProvider",
                "banners: HouseAdsService onReceivedError:errorCode="
                        + webResourceError.getErrorCode()
                        + ", description="
                        + webResourceError.getDescription()
                        + ", failingUrl="
                        + webResourceRequest.getUrl());
        // This overload also fires for subresource errors; only a failed page marks the banner
        // unloaded and sends the failure signal.
        if (!webResourceRequest.isForMainFrame()) {
            return;
        }
        provider.loaded = false;
        provider.listener.onBannerFailed();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final Uri uri = Uri.parse(url);
        // While navigation is blocked, every URL is swallowed, privotec ones included, so nothing
        // opens and nothing is logged.
        if (this.provider.navigationBlocked) {
            return true;
        } else if (uri != null
                && uri.getScheme() != null
                && uri.getScheme().equals("privotec")) {
            HashMap<String, String> params = new HashMap<>();
            String[] urlParts = url.split("\\?");
            if (urlParts.length > 1) {
                String[] pairs = urlParts[1].split("&");
                for (String pair : pairs) {
                    // Keys and values are URL-decoded as UTF-8, and a repeated key overwrites its
                    // earlier value.
                    String[] keyValue = pair.split("=");
                    try {
                        String key = URLDecoder.decode(keyValue[0], "UTF-8");
                        String value = "";
                        if (keyValue.length > 1) {
                            value = URLDecoder.decode(keyValue[1], "UTF-8");
                        }
                        params.put(key, value);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            String id = params.get("id");
            String link = params.get("link");
            String viewed = params.get("view");
            String impressionUrl = params.get("impressionUrl");
            // With no view flag the link counts as a click, and the promoted app is opened with
            // the id and link parameters, which are null when absent.
            if (viewed == null || viewed.isEmpty()) {
                TTPAppLauncher appLauncher = new TTPAppLauncher();
                appLauncher.OpenAppImpl("google", id, link, provider.appInfo.getActivity());
            } else {
                // With a view flag the link counts as an impression, which is logged only when an
                // Analytics service exists.
                if (provider.analytics != null) {
                    JSONObject adParams = null;
                    try {
                        // Marks the event as in-house with zero publisher revenue, with NA in the
                        // location and mediation fields.
                        adParams = new JSONObject();
                        adParams.put("adType", "BANNERS");
                        adParams.put("adProvider", provider.adNetwork);
                        adParams.put("location", "NA");
                        adParams.put("sessionIndex", provider.sessionMgr.getSessionNumber());
                        adParams.put("mediation_instance_id", "NA");
                        adParams.put("mediation_group_name", "NA");
                        adParams.put("mediation_ab_test", "NA");
                        adParams.put("mediation_ab_variant", "NA");
                        adParams.put("inHouse", 1);
                        adParams.put("ilrd_publisher_revenue", 0);

                    } catch (JSONException ex) {
                        Log.e("p", "failed to create params for adShow event. exception - " + ex);
                        // On a JSON error the event is still logged, but with null parameters.
                        adParams = null;
                    }
                    provider.analytics.logEvent(3L, "adShow", adParams, false, true);
                }

                if (impressionUrl != null) {
                    // ImpressionUrlTask runs on its own new thread, keeping its work off the UI
                    // thread these callbacks run on.
                    new Thread(new ImpressionUrlTask(this,impressionUrl)).start();
                }
            }
            // Returning true stops the WebView from trying to load the privotec URL itself.
            return true;
        }
        Log.v("TTPHouseAdsBannersProvider", "banners: n.loadAd return true");
        // Returning false lets the WebView load any other URL itself.
        return false;
    }
}
