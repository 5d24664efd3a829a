/*
 * Its init first sets itself as the provider's listener, then either waits for remote config or
 * applies the local mode at once. Applying a mode caches right away if mediation is up, and
 * otherwise registers for onMediationInit. A backfill show sets showingAsBackfill. The provider's
 * shown, failed and closed events read that flag to decide whether to tell the rewarded service,
 * and both the failed and closed events clear it. Impression-level data is held from onILRD until
 * the close passes it on.
 */
package com.caltavia.ttplugins.interstitials

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.enums.TTPsourceType
import com.caltavia.ttplugins.core.interfaces.Interstitials
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.PopupNotifier
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.RewardedAds
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterBackfillAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialEventsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialsProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationListener
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger

import org.json.JSONObject

/**
 * The interstitials service: applies InterstitialConfig's mode to the interstitials provider,
 * shows at a location with popups paused, sends revenue to Unity, and stands in for the rewarded ad
 * when the rewarded service asks (its events then go to the rewarded service's backfill listener).
 */
internal class TTPInterstitialImpl(private val serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject?) : Interstitials, TTPService, RemoteConfig.Listener, TTPMediationListener, TTPInterstitialEventsListener {
	/**
	 * This is declared non-null, unlike the popup and Unity services below, which are optional and
	 * used through ?.
	 */
	private val adProvider: TTPAdProvider = serviceMap.getService(TTPAdProvider::class.java)
	private val interstitialsProvider: TTPInterstitialsProvider = adProvider.interstitialsProvider
	private val config = InterstitialConfig(serviceMap)
	private val popupNotifier = serviceMap.getService(PopupNotifier::class.java)
	private val popupMgr: PopupMgr? = serviceMap.getService(PopupMgr::class.java)
	/**
	 * Without a Unity messenger this stays null, and revenue then reaches only the backfill
	 * listener.
	 */
	private val unityDelegate = serviceMap.getService(TTPUnityMessenger::class.java)?.let { InterstitialUnityDelegate(it) }
	/**
	 * Both show paths write this, and onAdShown reads it for popup reporting. It keeps the last
	 * location until the next show that succeeds.
	 */
	private var location = "default"
	/**
	 * True from showAsRVBackfill until the next failed show or close.
	 */
	private var showingAsBackfill = false
	/**
	 * Held from onILRD until onAdClosed passes it to the backfill listener and clears it.
	 */
	private var ilrdData: JSONObject? = null

	/** The rewarded service, when there is one, hears of loads, revenue and backfill shows. */
	private val backfillListener: TTPInterBackfillAdListener?
		get() = serviceMap.getService(RewardedAds::class.java) as? TTPInterBackfillAdListener

	init {
		Log.d(TAG, "Interstitials start.")
		// The listener is set before any path that can start caching, so load events from that
		// caching reach this class.
		interstitialsProvider.setListener(this)
		// With remote config enabled, nothing is configured or cached until onRemoteConfigReady.
		val remoteConfig = serviceMap.getService(RemoteConfig::class.java)
		// Without remote config, or with it disabled, a Disabled local mode skips applyMode, so
		// the provider is never given a configuration at start.
		if (remoteConfig != null && remoteConfig.isEnabled) {
			remoteConfig.addListener(this)
		} else if (isEnabled()) {
			applyMode()
		}
	}

	override fun onRemoteConfigReady(parameters: JSONObject?) {
		Log.d(TAG, "onRemoteConfigReady: $parameters")
		config.onRemoteConfigUpdate(parameters)
		// Unlike init, this applies the mode even when it is Disabled, so the provider hears about
		// it; caching still requires isEnabled.
		applyMode()
	}

	private fun applyMode() {
		Log.d(TAG, "configuration = ${config.describeMode()}")
		// The provider gets the mode, Disabled included, before any caching starts.
		interstitialsProvider.setConfiguration(config.mode)
		if (isEnabled()) {
			// If mediation is not up yet, registering lets onMediationInit start caching later.
			if (adProvider.isMediationInitiated) {
				TTPBreadCrumbs.writeBreadCrumb("cachingAd: Inter")
				interstitialsProvider.startCaching()
			} else {
				adProvider.register(this)
			}
		}
	}

	/**
	 * This does not check the mode again; applyMode registers only while enabled.
	 */
	override fun onMediationInit() {
		interstitialsProvider.startCaching()
	}

	private fun isEnabled(): Boolean = config.mode !is TTPInterMode.Disabled

	/**
	 * Example: a Disabled mode returns false without asking the provider, because && stops early.
	 */
	fun isReady(): Boolean = isEnabled() && interstitialsProvider.loaded()

	/** A null or blank location becomes "default". */
	fun show(location: String?): Boolean {
		// When not ready, this returns false before anything changes, so location keeps its
		// previous value.
		if (!isReady()) return false
		// Example: null, "" and "  " all become "default".
		this.location = if (location.isNullOrBlank()) "default" else location
		// The popup manager hears of the request before the provider shows the ad.
		popupMgr?.onRequestShow(TTPsourceType.TTP_INTERSTITIAL)
		interstitialsProvider.show(this.location)
		return true
	}

	override fun isReadyAsRVBackfill(): Boolean = isReady()

	override fun showAsRVBackfill(location: String?, mode: TTPInterstitialRvMode): Boolean {
		Log.d(TAG, "showAsRVBackfill: location=$location mode=$mode")
		if (!isReady()) return false
		// This is set before showing, so the shown, failed and closed callbacks report to the
		// backfill listener.
		showingAsBackfill = true
		// Only null becomes "default" here, so a blank location is kept. Unlike show, this path
		// does not tell popupMgr before showing.
		this.location = location ?: "default"
		interstitialsProvider.show(this.location, mode)
		return true
	}

	/**
	 * A disable from the provider is passed to the rewarded service as disabling its interstitial
	 * backfill.
	 */
	override fun disableAd() {
		backfillListener?.disableInters()
	}

	override fun onAdFailedToLoad(adNetwork: String?, error: String?) {
		Log.d(TAG, "onAdFailedToLoad: $error")
		TTPBreadCrumbs.writeBreadCrumb("cachingError: Inter")
		// Load results go to the rewarded service whether or not this ad is showing as backfill.
		backfillListener?.onAdFailedToLoad()
	}

	override fun onAdLoaded(adNetwork: String?) {
		TTPBreadCrumbs.writeBreadCrumb("adCached: Inter")
		backfillListener?.onAdLoaded()
	}

	override fun onILRD(ilrd: JSONObject?) {
		// Each report overwrites the last, so only the latest one before the close is passed on.
		ilrdData = ilrd
	}

	override fun onAdRevenueReceived(revenue: Double) {
		Log.d(TAG, "onAdRevenueReceived: $revenue")
		// Revenue goes both to Unity and to the rewarded service for every show, backfill or not.
		unityDelegate?.reportRevenue(revenue)
		backfillListener?.onInterRevenueReceived(revenue)
	}

	override fun onAdClicked(adNetwork: String?) {
		Log.d(TAG, "onAdClicked=$adNetwork")
	}

	/** Clears the last interstitial revenue, so max-value decisions wait for this ad's revenue. */
	override fun onAdShown(adNetwork: String?) {
		// Popups are paused on every shown ad and resumed in onAdClosed.
		popupMgr?.onShow(TTPsourceType.TTP_INTERSTITIAL, location, adNetwork)
		popupNotifier?.requestPopupAction(PopupNotifier.Action.PAUSE, TAG)
		backfillListener?.resetInterRevenue()
		// Only a backfill show is reported to the rewarded service as a backfill show.
		if (showingAsBackfill) {
			backfillListener?.onAdShownBFAD(adNetwork)
		}
	}

	override fun onAdFailedToShow(adNetwork: String?, error: String?) {
		Log.d(TAG, "onAdFailedToShow: $error")
		// A failed show clears the backfill flag but resumes no popups, since they were paused
		// only on shown, and ilrdData stays as it was.
		popupMgr?.onShowFailed(TTPsourceType.TTP_INTERSTITIAL)
		if (showingAsBackfill) {
			backfillListener?.onAdFailedToShow(adNetwork)
		}
		showingAsBackfill = false
	}

	override fun onAdClosed(adNetwork: String?) {
		popupMgr?.onClose(TTPsourceType.TTP_INTERSTITIAL)
		popupNotifier?.requestPopupAction(PopupNotifier.Action.RESUME, TAG)
		if (showingAsBackfill) {
			// ilrdData is null here if no ILRD report arrived since the last close.
			backfillListener?.onAdClosed(ilrdData)
		}
		showingAsBackfill = false
		// Both flag and data are cleared after the report, so the next show starts fresh.
		ilrdData = null
	}

	override fun getServiceVersion(): String = TTPUtils.parseServiceVersion("6.2.2.183.1")

	companion object {
		private const val TAG = "TTPInterstitialImpl"
	}
}
