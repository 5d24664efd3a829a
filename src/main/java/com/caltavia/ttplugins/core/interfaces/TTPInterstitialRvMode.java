/*
 * How an interstitial shows: normal, as RV backfill, max value, or both.
 */
package com.caltavia.ttplugins.core.interfaces;

public enum TTPInterstitialRvMode {
    TTP_INTER_NORMAL,
    TTP_INTER_RV_BACKFILL,
    TTP_INTER_RV_BACKFILL_MAX_VALUE,
    TTP_INTER_RV_BACKFILL_AND_MAX_VALUE
}
