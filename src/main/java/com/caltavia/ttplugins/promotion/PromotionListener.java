/*
 * Callbacks, each given the ad unit id, for load success, load failure, impressions and clicks.
 */
package com.caltavia.ttplugins.promotion;

public interface PromotionListener {

    void onPromotionLoaded(String adUnitId);

    void onPromotionLoadFailed(String adUnitId);

    void onImpression(String adUnitId);

    void onClick(String adUnitId);

}
