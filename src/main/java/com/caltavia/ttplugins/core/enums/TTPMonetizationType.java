/*
 * Ad formats for which ECPMService.getECPM gives a value.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPMonetizationType {
    TTP_BANNERS,
    TTP_INTERSTITIAL,
    TTP_RV,
    TTP_OPEN_ADS
}
