/*
 * Implements the ads manager on AdMob. One banner is shared by every caller, and each call to
 * create an interstitial or rewarded manager returns a fresh manager bound to the listener it was
 * given.
 */
package com.caltavia.ttplugins.adsmanager

import com.caltavia.ttplugins.adsmanager.adtypeimpls.TTPBannerAdImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPInterstitialManagerImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPRewardedVideoManagerImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager

/** The AdMob formats: one banner ad, and a manager per interstitial or rewarded provider. */
class TTPAdsManagerImpl(private val serviceMap: TTPServiceManager.ServiceMap) : TTPAdsManager {
    // Its AdView is made on first use, when the game's Activity is up.
    private val banner by lazy { TTPBannerAdImpl(serviceMap) }

    /**
     * Every call returns the same lazily built banner.
     */
    override fun getBannerAd(): TTPBannerAd = banner

    /**
     * Each call makes a new manager, so the caller must keep the one it gets.
     */
    override fun createInterstitialManager(listener: TTPInterstitialAdListener): TTPInterstitialManager =
        TTPInterstitialManagerImpl(serviceMap, listener)

    override fun createRewardedVideoManager(listener: TTPRewardedAdsListener): TTPRewardedVideoManager =
        TTPRewardedVideoManagerImpl(serviceMap, listener)

    /**
     * This matches the fixed "admob" that impression events carry as ad_platform.
     */
    override fun getAdPlatform(): String = "admob"
}
