/*
 * Callbacks the promotion fans out to each registered listener, in list order.
 */
package com.caltavia.ttplugins.crosspromotion;

public interface PromotionListener {
    void onCached();
    void onClicked();
    void onShown();
    void onDismissed();
    void onStopped(String reason);
    void onShowFailed();
}
