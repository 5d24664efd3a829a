// Stand-in for the Google Mobile Ads SDK (not served by any registry): a banner view. It is a real
// ViewGroup sized by its AdSize; a loaded ad is a plain solid-colour child filling it.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public final class AdView extends ViewGroup {
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;

    public AdView(Context context) { super(context); }

    public void setAdSize(AdSize adSize) { this.adSize = adSize; requestLayout(); }

    public String getAdUnitId() { return adUnitId; }

    public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

    public AdListener getAdListener() { return adListener; }

    public void setAdListener(AdListener adListener) { this.adListener = adListener; }

    public OnPaidEventListener getOnPaidEventListener() { return onPaidEventListener; }

    public void setOnPaidEventListener(OnPaidEventListener listener) { this.onPaidEventListener = listener; }

    /** Null until a load succeeds. */
    public ResponseInfo getResponseInfo() { return responseInfo; }

    /** On the main looper: onAdLoaded, onAdImpression and a paid event, or onAdFailedToLoad for an empty unit id. */
    public void loadAd(AdRequest adRequest) {
        StandInAds.post(() -> {
            LoadAdError error = StandInAds.loadError(adUnitId);
            if (error != null) {
                responseInfo = null;
                if (adListener != null) adListener.onAdFailedToLoad(error);
                return;
            }
            responseInfo = StandInAds.newResponseInfo();
            if (getChildCount() == 0) {
                View creative = new View(getContext());
                creative.setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
                addView(creative);
            }
            if (adListener != null) {
                adListener.onAdLoaded();
                adListener.onAdImpression();
            }
            if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(StandInAds.paidValue);
        });
    }

    public void resume() {}

    public void pause() {}

    /** The view gives no more callbacks. */
    public void destroy() {
        adListener = null;
        onPaidEventListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = adSize == null ? 0 : adSize.getWidthInPixels(getContext());
        int h = adSize == null ? 0 : adSize.getHeightInPixels(getContext());
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).layout(0, 0, right - left, bottom - top);
    }
}
