// Stand-in for the Chartboost SDK 7.x/8.0.x static API (not served by any registry): the impression
// errors.
package com.chartboost.sdk.Model;

public final class CBError {
    public enum CBImpressionError {
        ASSETS_DOWNLOAD_FAILURE,
        ERROR_CREATING_VIEW,
        ERROR_DISPLAYING_VIEW,
        ERROR_PLAYING_VIDEO,
        FIRST_SESSION_INTERSTITIALS_DISABLED,
        IMPRESSION_ALREADY_VISIBLE,
        INTERNAL,
        INVALID_RESPONSE,
        NO_AD_FOUND,
        NO_HOST_ACTIVITY,
        SESSION_NOT_STARTED,
        TOO_MANY_CONNECTIONS,
        VIDEO_ID_MISSING,
        VIDEO_UNAVAILABLE,
        WRONG_ORIENTATION
    }

    private CBError() {}
}
