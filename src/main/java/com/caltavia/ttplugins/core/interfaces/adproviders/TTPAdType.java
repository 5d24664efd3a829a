/*
 * Names the three ad formats: banners, interstitials and rewarded ads.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public enum TTPAdType {
    BANNERS,
    INTERSTITIALS,
    REWARDED_ADS
}
