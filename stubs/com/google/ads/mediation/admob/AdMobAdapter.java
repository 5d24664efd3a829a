// Stand-in for the Google Mobile Ads SDK (not served by any registry): the AdMob adapter, the class
// under which an AdRequest carries AdMob's own extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {}
}
