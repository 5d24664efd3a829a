/*
 * Builds a connector from the provider's factory, fetches the impression URL once and logs the
 * outcome; nothing is retried and no result goes back to the client.
 */
package com.caltavia.ttplugins.banners.providers;

import android.util.Log;

import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;

/**
 * Calls a house-ad impression URL once, off the UI thread; a failure is only logged.
 */
public final class ImpressionUrlTask implements Runnable {

    public final HouseAdsWebViewClient client;
    public final String impressionUrl;

    public ImpressionUrlTask(HouseAdsWebViewClient client, String impressionUrl) {
        this.client = client;
        this.impressionUrl = impressionUrl;
    }

    @Override
    public void run() {
        TTPHttpConnectorFactory factory = client.provider.httpConnectorFactory;
        // Without a factory the impression is dropped without any log line.
        if (factory != null) {
            String answer = factory.createHttpConnector().startDownload(impressionUrl);
            // Only a null answer counts as failed; any other answer, even an empty one, is logged
            // as sent.
            Log.v("TTPHouseAdsBannersProvider", "impression " + impressionUrl + (answer == null ? " failed" : " sent"));
        }
    }
}
