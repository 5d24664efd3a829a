// Stand-in for the Google Mobile Ads SDK (not served by any registry): a failed ad load, with the
// response info when there is one.
package com.google.android.gms.ads;

public final class LoadAdError extends AdError {
    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, ResponseInfo responseInfo) {
        super(code, message);
        this.responseInfo = responseInfo;
    }

    /** May be null. */
    public ResponseInfo getResponseInfo() { return responseInfo; }
}
