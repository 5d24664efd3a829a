/*
 * Full-screen ad kind passed to each PopupMgr callback: interstitial or RV.
 */
package com.caltavia.ttplugins.core.enums;

public enum TTPsourceType {
    TTP_INTERSTITIAL,
    TTP_RV
}
