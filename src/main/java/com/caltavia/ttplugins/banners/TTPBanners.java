/*
 * Manages a banner ad strip laid over the activity's content. The constructor builds a black,
 * clickable frame in a full-width container pinned to the top or bottom. It then gathers services
 * and registers for popup, billing, remote-config and lifecycle events. Every request (show, hide,
 * pause, resume, disable, re-enable) goes through BannerStateMachine.transition, and the returned
 * state decides the side effects. Hiding and pausing cancel the refresh timer and queue hide work
 * on BannerManager's executor. Showing and resuming show the manager, start or reschedule an ad
 * request, and report status to Unity.
 */
package com.caltavia.ttplugins.banners;

import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.caltavia.ttplugins.banners.providers.AdmobBannersProvider;
import com.caltavia.ttplugins.banners.unity.BannersUnityMessenger;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPPopupNotifier;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Banners;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannersAdProvider;
import com.caltavia.ttplugins.core.interfaces.delegates.AppLifeCycleOptionalListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;

import java.util.Timer;

import org.json.JSONObject;

public class TTPBanners extends AppLifeCycleOptionalListener
        implements TTPService, Banners, PopupNotifier.NotifyPopupListener,
        TTPNoAdsItemPurchased, RemoteConfig.Listener {
    public final TTPAppInfo appInfo;
    public final JSONObject configuration;
    /**
     * Start of the current display period. unpauseBanners moves it forward by each pause, so
     * elapsed time counts only time shown.
     */
    public long adTimerStartMillis = 0L;
    /**
     * Seconds a banner stays before the next request: 30 by default, then the banners
     * configuration, then remote config.
     */
    public int adDisplayTime;
    public int adHeight;
    /**
     * Refresh timer; every cancel in this class also sets it to null.
     */
    public Timer adTimer;

    /**
     * Event codes passed to transition here: 1 show, 2 hide, 3 re-enable, 4 disable, 5 pause, 6
     * resume. State 2 is the one in which banners are displayed.
     */
    public final BannerStateMachine bannerState;
    public final BannerManager bannersManager;
    public final boolean alignToTop;
    /**
     * Whether onRemoteConfigReady has run. Its earlier value goes to initBannersService, so only
     * the first call passes false.
     */
    public Boolean configApplied = false;
    public boolean showPending = false;
    public BannersUnityMessenger unityMessenger;

    public final TTPBannersAdProvider bannersAdProvider;
    /**
     * When the last pause began. The value 0 means no pause was recorded, and unpauseBanners then
     * requests an ad at once.
     */
    public long pausedAtMillis = 0L;

    public final boolean landscape;
    public final ViewGroup contentView;
    public final RelativeLayout bannerContainer;
    public final FrameLayout bannerLayout;

    /**
     * Billing, PopupNotifier, RemoteConfig and the Unity bridge may be absent. TTPAppInfo,
     * TTPAppLifeCycleMgr, TTPAdProvider and TTPConfiguration are dereferenced without a null
     * check.
     */
    public TTPBanners(TTPServiceManager.ServiceMap serviceMap, JSONObject options) {

        Log.v("TTPBanners", "Banners start.");

        final RelativeLayout.LayoutParams layoutParams;

        appInfo = serviceMap.getService(TTPAppInfo.class);



        // Popup pause and resume actions arrive through onPopupStatusChanged.
        TTPPopupNotifier popupNotifier = (TTPPopupNotifier) serviceMap.getService(PopupNotifier.class);
        if (popupNotifier != null) {
            popupNotifier.addPopupListener(this);
        }

        this.bannerState = new BannerStateMachine();

        TTPAppLifeCycleMgr lifeCycleMgr = serviceMap.getService(TTPAppLifeCycleMgr.class);

        Billing billing = serviceMap.getService(Billing.class);

        // A no-ads item bought earlier disables banners at once with source NO_ADS. Later purchase
        // changes arrive through noAdsPurchased.
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this);
            if (billing.isNoAdsItemPurchased()) {
                disable(2);
            }
        }

        this.bannersAdProvider = serviceMap.getService(TTPAdProvider.class).getBannersAdProvider();
        this.appInfo.getActivity().getWindowManager().getDefaultDisplay().getMetrics(new DisplayMetrics());


        this.configuration = serviceMap.getService(TTPConfiguration.class).getConfiguration("banners");
        // The orientation option must be exactly "landscape"; a missing or other value means
        // portrait sizing.
        this.landscape = options.optString("orientation", "").equals("landscape");
        this.alignToTop = this.configuration.optBoolean("alignToTop", false);
        this.adDisplayTime = this.configuration.optInt("adDisplayTime", 30);

        TTPUnityMessenger unityBridge = serviceMap.getService(TTPUnityMessenger.class);
        if (unityBridge != null) {
            this.unityMessenger = new BannersUnityMessenger(unityBridge);
        }
        // Sizes are calculated first, because getHeightInPixels is read for the layout height
        // below.
        this.bannersAdProvider.calculateBannerSizes(this.landscape);

        this.contentView = this.appInfo.getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        this.bannerContainer = new RelativeLayout(this.appInfo.getActivity());
        // Both branches build a full-width strip of the provider's pixel height; they differ only
        // in the alignment rule.
        if (this.alignToTop) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.bannersAdProvider.getHeightInPixels());
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.bannersAdProvider.getHeightInPixels());
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        this.bannerLayout = new FrameLayout(this.appInfo.getActivity());
        this.bannerLayout.setLayoutParams(layoutParams);
        this.bannerLayout.setBackgroundColor(Color.BLACK);
        this.bannerLayout.setClickable(true);
        // Android views may only be touched on the UI thread, so the attach is posted. The frame
        // starts GONE, so nothing appears until it is shown.
        this.appInfo.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bannerLayout.setVisibility(View.GONE);
                contentView.addView(bannerContainer);
                bannerContainer.addView(bannerLayout, layoutParams);
            }
        });


        // Banners start disabled with source CONSENT, so show() is refused until a later
        // transition allows it.
        disable(1);

        this.bannersManager = new BannerManager(this.configuration, serviceMap, this.bannerLayout, this.bannersAdProvider, new BannersRef(this));

        // Without a RemoteConfig service a RemoteConfigReadyTask thread runs in place of the
        // listener; the timeout thread starts in both cases.
        RemoteConfig remoteConfig = serviceMap.getService(RemoteConfig.class);
        if (remoteConfig != null) {
            remoteConfig.addListener(this);
        } else {
            new Thread(new RemoteConfigReadyTask(this)).start();
        }
        new Thread(new RemoteConfigTimeoutTask(this)).start();

        // Lifecycle registration comes after every field is assigned.
        lifeCycleMgr.register(this);
    }

    /**
     * Tells Unity about a display change; nothing is sent when there is no Unity messenger.
     */
    public final void reportStatusChanged(boolean shown) {
        Log.v("TTPBanners", "reportStatusChanged:: " + shown);
        if (this.unityMessenger != null) {
            if (shown) {
                // The shown height is not sent here; a BannerHeightListener is attached as a
                // pre-draw listener on the banner layout.
                this.bannerLayout.getViewTreeObserver().addOnPreDrawListener(new BannerHeightListener(this));
            } else {
                // Hiding always reports a height of 0.
                this.unityMessenger.unityBridge.unitySendMessage("OnBannersStatusChange", "{\"adHeight\":0}");
            }
        }
    }
    /**
     * Shows banners again and resumes the refresh with the time left. Example: adDisplayTime 30,
     * period started at 100000 and paused at 112000, gives 30000 - 12000 = 18000 ms, so an ad is
     * requested 18 s after resuming.
     */
    public final void unpauseBanners() {
        int remainingMillis;
        this.bannersManager.show();
        reportStatusChanged(true);
        if (this.pausedAtMillis > 0) {
            remainingMillis = (int) (this.adDisplayTime * 1000 - (this.pausedAtMillis - this.adTimerStartMillis));
        } else {
            remainingMillis = 0;
        }
        Log.d("TTPBanners", "unpauseBanners:: remaining time - " + remainingMillis);
        // With no pause recorded, or a pause after the display time ran out, the remainder is not
        // positive and an ad is requested at once.
        if (remainingMillis > 0) {
            Log.d("TTPBanners", "scheduleAdRequest:: " + remainingMillis);
            // The earlier timer is cancelled first, so at most one scheduled request remains.
            if (this.adTimer != null) {
                Log.d("TTPBanners", "scheduleAdRequest:: timer was not null");
                this.adTimer.cancel();
                this.adTimer.purge();
                this.adTimer = null;
            }
            this.adTimer = new Timer();
            this.adTimer.schedule(new AdRequestTimerTask(this), remainingMillis);
            // The start moves on by the time spent paused, so a later pause counts only the time shown.
            this.adTimerStartMillis += TTPUtils.nowInMillis() - this.pausedAtMillis;
            return;
        }
        requestAd();
    }

    public int getAdHeight() {
        // Height is reported only while displayed; any other state reads as 0.
        if (this.bannerState.state == 2) {
            return this.adHeight;
        }
        return 0;
    }

    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("6.2.0.0.1");
    }

    /**
     * Returns true whenever the hide transition ends in state 4. The teardown runs only when the
     * earlier state was not 4, so a repeat hide does no work.
     */
    public boolean hide() {
        // A pending show is dropped by every hide call, even a refused one.
        this.showPending = false;
        int state = this.bannerState.state;
        int transition = this.bannerState.transition(2, "NONE");
        if (transition == 4) {
            if (state != 4) {
                Timer timer = this.adTimer;
                if (timer != null) {
                    timer.cancel();
                    this.adTimer.purge();
                }
                this.adTimer = null;
                BannerManager manager = this.bannersManager;
                Log.v("TTPBannersManager", "hide");
                // The hide task and the manager task are submitted to the executor in this order.
                // The show request is cleared between them, on this thread.
                manager.executor.submit(new BannersHideTask(manager));
                manager.showRequested = false;
                manager.executor.submit(new BannersManagerTask(manager, 3));
                reportStatusChanged(false);
            }
            return true;
        }
        // The refused resulting state is logged.
        Log.w("TTPBanners", "hide:: failed. state is " + BannerStateNames.nameOf(transition));
        return false;
    }

    /**
     * A purchase disables with source NO_ADS. A false value sends a re-enable transition tagged
     * NO_ADS and does not itself show banners.
     */
    public void noAdsPurchased(boolean nowPurchased) {
        if (nowPurchased) {
            Log.v("TTPBanners", "disabling due to noAds purchase");
            disable(2);
            return;
        }
        this.bannerState.transition(3, "NO_ADS");
    }


    /**
     * Pauses only on entering state 3 or 5 from another state, so a second pause keeps the first
     * pausedAtMillis. Unlike a popup pause, it does not require that banners were displayed.
     */
    public void onPaused() {
        Log.w("TTPBanners", "onPaused: ");
        int transition = this.bannerState.transition(5, "background");
        if ((transition == 3 || transition == 5) && this.bannerState.previousState != 3 && this.bannerState.previousState != 5) {
            Log.d("TTPBanners", "pauseBanners called");
            this.pausedAtMillis = TTPUtils.nowInMillis();
            Timer timer = this.adTimer;
            if (timer != null) {
                timer.cancel();
                this.adTimer.purge();
            }
            this.adTimer = null;
            BannerManager manager = this.bannersManager;
            Log.v("TTPBannersManager", "hide");
            // Same teardown as hide(): the timer is cancelled, the hide task is queued,
            // showRequested is cleared, then manager task 3 is queued.
            manager.executor.submit(new BannersHideTask(manager));
            manager.showRequested = false;
            manager.executor.submit(new BannersManagerTask(manager, 3));
            reportStatusChanged(false);
        }
    }

    public void onPopupStatusChanged(PopupNotifier.Action action, String source) {
        Log.d("TTPBanners", "requestBannerAction:: action = " + action.name() + ", current state = " + BannerStateNames.nameOf(this.bannerState.state) + ", source = " + source);
        // RESUME maps to resume event 6; any other action maps to pause event 5.
        int transition = this.bannerState.transition(action == PopupNotifier.Action.RESUME ? 6 : 5, source);
        // Resumes only when the transition newly enters state 2.
        if (transition == 2 && this.bannerState.previousState != 2) {
            unpauseBanners();
        } else if ((transition == 3 || transition == 5) && this.bannerState.previousState == 2) {
            Log.d("TTPBanners", "pauseBanners called");
            this.pausedAtMillis = TTPUtils.nowInMillis();
            Timer timer = this.adTimer;
            if (timer != null) {
                timer.cancel();
                this.adTimer.purge();
            }
            this.adTimer = null;
            BannerManager manager = this.bannersManager;
            Log.v("TTPBannersManager", "hide");
            manager.executor.submit(new BannersHideTask(manager));
            manager.showRequested = false;
            manager.executor.submit(new BannersManagerTask(manager, 3));
            reportStatusChanged(false);
        }
    }

    /**
     * Applies remote parameters in two steps: enablement first, then the ad unit key on the AdMob
     * provider. Example: {"bannersAdMobKey":"disable"} disables with source REMOTE, sets adUnitId
     * to null and skips initBannersService.
     */
    public void onRemoteConfigReady(JSONObject parameters) {
        Log.d("TTPBanners", "onRemoteConfigReady: parameters=" + parameters);
        if (parameters != null) {
            // A missing key keeps the current display time.
            this.adDisplayTime = parameters.optInt("adDisplayTime", this.adDisplayTime);
            boolean disableAds = parameters.optBoolean("disableAds", false);
            if (parameters.has("bannersAdMobKey") || disableAds) {
                String adMobKey = parameters.optString("bannersAdMobKey", "");
                // disableAds, or a key that is present but empty or "disable", disables the
                // banners. A missing key without disableAds re-enables them.
                if (disableAds || adMobKey == null || adMobKey.isEmpty() || adMobKey.equals("disable")) {
                    Log.v("TTPBanners", "disabling due to remote configuration");
                    disable(3);
                } else {
                    Log.v("TTPBanners", "re-enabling due to remote configuration");
                    this.bannerState.transition(3, "REMOTE");
                    // After a re-enable, manager flag task 1 is queued only if banners are
                    // displayed.
                    if (this.bannerState.state == 2) {
                        BannerManager manager = this.bannersManager;
                        manager.executor.submit(new BannersManagerFlagTask(manager, 1, false));
                    }
                }
            } else {
                // With no key and no disableAds, the banners are re-enabled.
                Log.v("TTPBanners", "re-enabling due to remote configuration");
                this.bannerState.transition(3, "REMOTE");
                if (this.bannerState.state == 2) {
                    BannerManager manager = this.bannersManager;
                    manager.executor.submit(new BannersManagerFlagTask(manager, 1, false));
                }
            }
        }
        // This step runs for null parameters too. The current key is kept, or it is loaded from
        // the local configuration when it is unset.
        BannerManager manager = this.bannersManager;
        Boolean applied = this.configApplied;
        AdmobBannersProvider provider = manager.admobProvider;
        Log.d("TTPAdmobBannersProvider", "updateConfiguration:: parameters=" + parameters);
        boolean keyDisabled = false;
        if (parameters != null) {
            String remoteKey = parameters.optString("bannersAdMobKey", "");
            // An empty remote key falls back to the local banners key.
            if (remoteKey == null || remoteKey.isEmpty()) {
                provider.adUnitId = provider.config.optString("bannersAdMobKey", "");
            } else if (remoteKey.equals("disable")) {
                provider.adUnitId = null;
                keyDisabled = true;
            } else {
                provider.adUnitId = remoteKey;
            }
        }
        // a "disable" key leaves the ad unit id unset instead of falling back to the local configuration
        if (!keyDisabled && provider.adUnitId == null) {
            provider.adUnitId = provider.config.optString("bannersAdMobKey", "");
        }
        // setAdKey is called even when the key is null.
        provider.bannersProvider.setAdKey(provider.adUnitId);
        Log.v("TTPAdmobBannersProvider", "updateConfiguration:: key = " + provider.adUnitId);
        // The service starts only when a key is set, and it gets the configApplied value from
        // before this call.
        if (provider.adUnitId != null) {
            provider.initBannersService(applied);
        }
        this.configApplied = true;
    }

    public void onResume(TTPSessionMgr.SessionState sessionState) {
        Log.w("TTPBanners", "TTPBanners::onResume: ");
        int transition = this.bannerState.transition(6, "background");
        if (transition == 2 && this.bannerState.previousState != 2) {
            unpauseBanners();
        }
    }

    /**
     * Returns true when the show transition lands in state 2. Display work and an ad request
     * happen only if the state was not already 2. A result of 1 marks the show as pending, and any
     * other result refuses it.
     */
    public boolean show() {
        Log.w("TTPBanners", "show");
        int state = this.bannerState.state;
        int transition = this.bannerState.transition(1, "NONE");
        if (transition == 2) {
            if (state != 2) {
                this.bannersManager.show();
                requestAd();
                reportStatusChanged(true);
            } else {
                Log.v("TTPBanners", "show:: called but banners are already displayed");
            }
            return true;
        }
        if (transition == 1) {
            this.showPending = true;
        }
        Log.w("TTPBanners", "show called, but currently banners could not be shown. state = " + BannerStateNames.nameOf(transition));
        return false;
    }

    public final void requestAd() {
        // No request is made unless banners are displayed and the AdMob provider is enabled.
        if (this.bannerState.state != 2 || !this.bannersManager.admobProvider.isEnabled()) {
            Log.w("TTPBanners", "requestAd:: did not request ad. state = " + BannerStateNames.nameOf(this.bannerState.state));
            return;
        }
        // The request is posted to the UI thread as a ScheduleAdRequestTask.
        this.appInfo.getActivity().runOnUiThread(new ScheduleAdRequestTask(this));
    }

    // source: 1 CONSENT, 2 NO_ADS, 3 REMOTE, 4 NONE
    public final void disable(int source) {
        // hide() runs first with its own transition, so visible banners are torn down before the
        // disable transition.
        hide();
        String sourceName = "NONE";
        Log.d("TTPBanners", "disable: source="
                + (source != 1 ? source != 2 ? source != 3 ? source != 4 ? "null" : "NONE" : "REMOTE" : "NO_ADS" : "CONSENT"));
        // Any other source reaches throw null, a NullPointerException, after hide() has run and
        // before the disable transition.
        if (source != 1) {
            if (source != 2) {
                if (source != 3) {
                    if (source != 4) {
                        throw null;
                    }
                } else {
                    sourceName = "REMOTE";
                }
            } else {
                sourceName = "NO_ADS";
            }
        } else {
            sourceName = "CONSENT";
        }
        this.bannerState.transition(4, sourceName);
    }
}
