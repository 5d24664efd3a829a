/*
 * Bridges promotion events to the popup manager and popup notifier. A shown ad is reported to the
 * manager with the last show location and asks the notifier to pause. A dismissal reports a close
 * and asks it to resume, and a failed show reports a failure. Cached, clicked and stopped events
 * are ignored. Both collaborators are read from the promotion on each call and skipped when null.
 */
package com.caltavia.ttplugins.crosspromotion;

import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;

public final class PopupListener implements PromotionListener {

    public final TTPCrossPromotionImpl promotion;

    public PopupListener(TTPCrossPromotionImpl promotion) {
        this.promotion = promotion;
    }

    @Override
    public final void onCached() { }

    @Override
    public final void onClicked() { }

    @Override
    public final void onShown() {
        PopupMgr popupMgr = promotion.popupMgr;
        if (popupMgr != null) {
            popupMgr.onShow(TTPsourceType.TTP_INTERSTITIAL, promotion.location, "admob-unknown");
        }

        PopupNotifier popupNotifier = promotion.popupNotifier;
        // The promotion's simple class name identifies who asked for the pause, matching the
        // resume request sent on dismissal.
        if (popupNotifier != null)
            popupNotifier.requestPopupAction(PopupNotifier.Action.PAUSE, promotion.getClass().getSimpleName());
    }

    @Override
    public final void onShowFailed() {
        PopupMgr popupMgr = promotion.popupMgr;
        if (popupMgr != null) {
            popupMgr.onShowFailed(TTPsourceType.TTP_INTERSTITIAL);
        }
    }

    @Override
    public final void onDismissed() {
        PopupMgr popupMgr = promotion.popupMgr;
        if (popupMgr != null) {
            popupMgr.onClose(TTPsourceType.TTP_INTERSTITIAL);
        }
        PopupNotifier popupNotifier = promotion.popupNotifier;
        if (popupNotifier != null)
            popupNotifier.requestPopupAction(PopupNotifier.Action.RESUME, promotion.getClass().getSimpleName());
    }

    @Override
    public final void onStopped(String reason) { }

}
