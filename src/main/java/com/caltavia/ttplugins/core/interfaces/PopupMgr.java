/*
 * Game-side gate for full-screen ads. Callers query shouldShow and the backfill and caching flags,
 * and report each show request, show, failure and close with its TTPsourceType.
 */
package com.caltavia.ttplugins.core.interfaces;

import com.caltavia.ttplugins.core.enums.TTPsourceType;

/** Supplied by the game: decides when full-screen ads may show. */
public interface PopupMgr {
    void onShow(TTPsourceType type, String location, String adNetwork);

    void onShowFailed(TTPsourceType type);

    void onClose(TTPsourceType type);

    void onRequestShow(TTPsourceType type);

    boolean shouldShow(TTPsourceType type);

    void onDidShow(TTPsourceType type);

    boolean interBackfillEnabled();

    boolean interBackfillMaxValueEnabled();

    boolean cacheAdsOnShow();
}
