/*
 * Each time it runs, this Runnable creates a new connector from the dispatcher's factory, calls
 * the one-argument startDownload with the stored URL, and logs only the boolean result.
 */
package com.caltavia.ttplugins.promotion;

import android.util.Log;

import com.caltavia.ttplugins.core.common.httpconnector.HttpConnector;

public final class ImpressionSender implements Runnable {

    public final ImpressionDispatcher dispatcher;
    public final String url;

    public ImpressionSender(ImpressionDispatcher dispatcher, String url) {
        this.dispatcher = dispatcher;
        this.url = url;
    }

    @Override
    public void run() {
        HttpConnector connector = dispatcher.connectorFactory.createHttpConnector();
        Log.d("ImpressionSender", "ImpressionSender::send " + connector.startDownload(url));
    }

}
