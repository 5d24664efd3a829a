// Stand-in for the Google Mobile Ads SDK (not served by any registry): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** An anchored banner as wide as asked, 50, 60 or 90 dp high by width. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, width >= 728 ? 90 : width >= 468 ? 60 : 50);
    }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getWidthInPixels(Context context) { return Math.round(width * context.getResources().getDisplayMetrics().density); }

    public int getHeightInPixels(Context context) { return Math.round(height * context.getResources().getDisplayMetrics().density); }

    @Override
    public String toString() { return width + "x" + height; }
}
