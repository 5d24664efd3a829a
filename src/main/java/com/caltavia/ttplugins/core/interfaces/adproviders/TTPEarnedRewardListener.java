/*
 * Reports an earned reward with its amount, type and ad network.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

public interface TTPEarnedRewardListener {
    void onUserEarnedReward(int amount, String rewardType, String adNetwork);
}
