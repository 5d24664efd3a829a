// Stand-in for the Google Mobile Ads SDK (not served by any registry): a rewarded ad; load answers
// on the main looper, show gives the reward.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.StandInAds;

public final class RewardedAd extends StandInAds.FullScreenAd {
    private final RewardItem rewardItem;

    RewardedAd(String adUnitId, ResponseInfo responseInfo) {
        super(adUnitId, responseInfo);
        int amount = StandInAds.rewardAmount;
        String type = StandInAds.rewardType;
        rewardItem = new RewardItem() {
            @Override public int getAmount() { return amount; }
            @Override public String getType() { return type; }
        };
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
        StandInAds.load(adUnitId, callback, RewardedAd::new);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        showAd(() -> listener.onUserEarnedReward(rewardItem));
    }
}
