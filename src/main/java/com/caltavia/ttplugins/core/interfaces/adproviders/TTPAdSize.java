/*
 * An immutable banner size with its type and adaptive flag; getHeightInPixels converts the dp
 * height using the screen density.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import android.app.Activity;

/** A banner size in dp, either one of the standard sizes or an adaptive one. */
public class TTPAdSize {
    private final int width;
    private final int height;
    private final TTPAdSizeType adSizeType;
    private final boolean adaptive;

    public TTPAdSize(int width, int height, TTPAdSizeType adSizeType, boolean adaptive) {
        this.width = width;
        this.height = height;
        this.adSizeType = adSizeType;
        this.adaptive = adaptive;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getHeightInPixels(Activity activity) {
        // Rounds height times density: 50 dp at density 2.75 is 137.5, which rounds to 138 px.
        return Math.round(height * activity.getResources().getDisplayMetrics().density);
    }

    public boolean isAdaptive() {
        return adaptive;
    }

    public TTPAdSizeType getAdSizeType() {
        return adSizeType;
    }

    public enum TTPAdSizeType {
        BANNER,
        FULL_BANNER,
        LEADERBOARD
    }
}
