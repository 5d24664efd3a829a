// Stand-in for the AppsFlyer Android SDK 6.x (not served by any registry): the answer to a start or
// logEvent request.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int errorCode, String errorDescription);
}
