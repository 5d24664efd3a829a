/*
 * Manages one cached SDK interstitial as a cross-promotion service. The constructor wires services
 * and starts the SDK unless remote config is awaited; the SDK's didInitialize then triggers
 * handleCaching. handleCaching loads an ad only when consent is known, the app is foregrounded and
 * online, no-ads is not purchased, ads are enabled and cacheStatus is 1. SDK callbacks move
 * cacheStatus between 1 (not cached), 3 (caching), 2 (cached) and 4 (showing) and fan events out
 * to the listener list; show succeeds only from state 2. Lifecycle, connectivity, consent,
 * purchase and retry events all funnel back into handleCaching.
 */
package com.caltavia.ttplugins.crosspromotion;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.TTPSessionMgr;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.enums.ConsentType;
import com.caltavia.ttplugins.core.enums.TTPsourceType;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.CrossPromotion;
import com.caltavia.ttplugins.core.interfaces.PopupMgr;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RemoteConfig;
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;
import com.caltavia.ttplugins.core.interfaces.internal.TTPService;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.crosspromotion.android.AndroidCrossPromotionDelegate;
import com.caltavia.ttplugins.crosspromotion.unity.UnityCrossPromotionDelegate;

import java.util.ArrayList;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the SDK delegate itself, so the did* overrides below receive load, display and dismiss
 * callbacks once initChartboost registers this instance.
 */
public class TTPCrossPromotionImpl extends ChartboostDelegate implements CrossPromotion, PrivacySettings.Listener, TTPService, TTPNoAdsItemPurchased, RemoteConfig.Listener {

    private final static String TAG = "TTPCrossPromotionImpl";

    public static final int DEFAULT_VALUE = 0;
    // 1 = not cached, 2 = cached, 3 = caching, 4 = showing
    public int cacheStatus;
    /**
     * Notified in insertion order: the platform delegate (Unity or Android) first, then the
     * PopupListener.
     */
    public ArrayList<PromotionListener> listeners;
    public String chartboostId;
    public String chartboostSignature;
    public Activity activity;

    /**
     * Cleared by remote config (disableAds, or a missing or "disable" id); handleCaching loads
     * nothing while false.
     */
    public boolean adsEnabled;



    /**
     * Pending one-shot retry after a load failure; while non-null no other is scheduled, and the
     * pause handler cancels and nulls it.
     */
    public Timer retryTimer;
    public PopupNotifier popupNotifier;

    /**
     * Set only by didInitialize; until then handleCaching returns at once and back presses are not
     * passed to the SDK.
     */
    public boolean chartboostInitialized = false;
    public PrivacySettings privacySettings;
    public Analytics analytics;
    public PopupMgr popupMgr;
    /**
     * Set by the lifecycle handler; while true no load starts and load failures schedule no retry.
     */
    public boolean paused;
    /**
     * Written only by the connectivity listener; it starts false, so no load begins until a
     * connectivity callback reports true.
     */
    public boolean connected;
    public TTPSessionMgr sessionMgr;
    public TTPAppInfo appInfo;
    /**
     * Last location passed to show, used in popup and analytics reports; when it is null, reports
     * use NA.
     */
    public String location;
    public boolean noAdsItemPurchased;
    /**
     * True from construction until onRemoteConfigReady when remote config is enabled; it blocks
     * both SDK start and caching.
     */
    public boolean waitingForRemoteConfig;
    /**
     * Gates click tracking so only one click per display is reported; didDisplayInterstitial sets
     * it again.
     */
    public boolean adDisplayed;


    /**
     * Leaves collaborators null, cacheStatus 0 and chartboostInitialized false, so handleCaching
     * returns at once and isReady is false.
     */
    public TTPCrossPromotionImpl() { }

    public TTPCrossPromotionImpl(TTPServiceManager.ServiceMap services, JSONObject config) {
        Log.d(TAG, "CrossPromotion start.");
        adsEnabled = true;

        popupNotifier = services.getService(PopupNotifier.class);
        sessionMgr = services.getService(TTPSessionMgr.class);
        appInfo = services.getService(TTPAppInfo.class);
        activity = appInfo.getActivity();
        // The passed config is replaced by the crossPromotion section from the configuration
        // service, and the ids are read from that section.
        config = services.getService(TTPConfiguration.class).getConfiguration("crossPromotion");

        // optString with a null fallback leaves the id or signature null when absent, which
        // initChartboost and handleCaching treat like empty.
        chartboostId = config.optString("chartboostId", null);
        chartboostSignature = config.optString("chartboostSignature", null);

        cacheStatus = 1;

        // The handler keeps a reference to this instance and writes its paused and retryTimer
        // fields.
        services.getService(TTPAppLifeCycleMgr.class).register(new AppLifecycleHandler(this));

        analytics = services.getService(Analytics.class);

        // Assigned before Chartboost can start, so the first setConsent sends the user's consent.
        privacySettings = services.getService(PrivacySettings.class);
        RemoteConfig remoteConfig = services.getService(RemoteConfig.class);
        // With remote config enabled, SDK start is deferred to onRemoteConfigReady, which may
        // replace the ids or disable ads first.
        if (remoteConfig != null && remoteConfig.isEnabled()) {
            waitingForRemoteConfig = true;
            remoteConfig.addListener(this);
        }

        if (!waitingForRemoteConfig) {
            initChartboost();
        }

        if (privacySettings != null) {
            privacySettings.addListener(this);
        }

        Billing billing = services.getService(Billing.class);
        if (billing != null) {
            billing.registerNoAdsItemPurchasedListener(this);
            // The current purchase state is read after registering, so a purchase made before
            // registration is still seen.
            noAdsItemPurchased = billing.isNoAdsItemPurchased();
        } else {
            noAdsItemPurchased =false;
        }

        popupMgr = services.getService(PopupMgr.class);

        listeners = new ArrayList<>();
        // A Unity messenger selects the Unity delegate; otherwise events go to the Android
        // delegate built on the activity.
        TTPUnityMessenger unityMessenger = services.getService(TTPUnityMessenger.class);
        if(unityMessenger != null){
            listeners.add(new UnityCrossPromotionDelegate(unityMessenger));
        } else {
            listeners.add(new AndroidCrossPromotionDelegate(activity));
        }
        listeners.add(new PopupListener(this));

        paused =false;
        adDisplayed = true;

        TTPConnectivityManager connectivityManager= services.getService(TTPConnectivityManager.class);
        connectivityManager.addListener(new ConnectivityListener(this));
    }



    //******************TTPCrossPromotionImpl implementation***********************
    public final void handleCaching() {

        // Reached from lifecycle, connectivity, consent, purchase, remote-config, SDK-init, show
        // and timer paths, the last on a background thread, so the status is read under the lock.
        Log.d(TAG, "handleCaching: isChartboostInitialized=" + chartboostInitialized);

        if (!chartboostInitialized) {
            Log.d(TAG, "handleCaching: chartboost not initialized");
            return;
        }

        int status;
        String statusName;
        synchronized (this) {
            status = cacheStatus;
            // Maps the numeric status to a name for the log only; the decisions below use the
            // snapshot in status.
            switch (status) {
                case 1:
                    statusName = "NotCached";
                    break;
                case 2:
                    statusName = "Cached";
                    break;
                case 3:
                    statusName = "Caching";
                    break;
                case 4:
                    statusName = "Showing";
                    break;
                default:
                    statusName = "null";
                    break;
            }
        }

        Log.d(TAG, "handleCaching: status=" + statusName);

        // Don't cache yet if consent is not defined
        if (privacySettings != null && privacySettings.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG, "handleCaching - no consent yet, delaying caching.");
            return;
        }

        // Every gate must pass: for example status 2 (cached) or 3 (caching) returns here, as does
        // being offline or paused, so only status 1 goes on.
        if (noAdsItemPurchased || paused || !connected ||
                status != 1 ||
                waitingForRemoteConfig || !adsEnabled) {
            return;
        }

        Log.d(TAG, "cacheAd: ");
        // Checked again and marked as caching under the lock before the SDK call, so a second
        // call, from the retry timer too, returns instead of starting another load.
        synchronized (this) {
            if (cacheStatus != 1) {
                return;
            }
            cacheStatus = 3;
        }

        if (TextUtils.isEmpty(chartboostId) || TextUtils.isEmpty(chartboostSignature)) {
            Log.d(TAG, "cacheAd: Missing chartboost appId or signature - ad will not load");
            return;
        }

        // If the SDK already holds a sessionStart interstitial no load is requested and the status
        // jumps to cached; otherwise the status stays 3 until didCacheInterstitial or
        // didFailToLoadInterstitial moves it.
        if (!Chartboost.hasInterstitial("sessionStart")) {
            Log.d(TAG, "cacheAd: caching...");
            Chartboost.cacheInterstitial("sessionStart");
            Chartboost.setAutoCacheAds(false);
        } else {
            // Chartboost already cached interstitial.
            Log.d(TAG, "cacheAd: chartboost already has cached");
            cacheStatus = 2;
        }
    }

    public final void initChartboost() {

        Log.d(TAG, "initChartboost: appId=" + chartboostId + " appSignature=" + chartboostSignature);

        // Empty or null credentials leave the SDK unstarted by this instance, so didInitialize
        // does not arrive and handleCaching stays inert.
        if (TextUtils.isEmpty(chartboostId) || TextUtils.isEmpty(chartboostSignature)) {
            Log.d(TAG, "initChartboost: not initialized: key is empty");
            return;
        }

        Chartboost.setDelegate(this);
        setConsent();
        Chartboost.startWithAppId(activity, chartboostId, chartboostSignature);
        Chartboost.setLoggingLevel(CBLogging.Level.ALL);
    }

    //******************CrossPromotion implementation***********************
    @Override
    public boolean show(String location) {

        // Returns true whenever isReady held, even if Chartboost had nothing to show; in that case
        // listeners get onShowFailed, the status goes back to 1 and caching starts again, as no
        // dismiss will follow. Otherwise the status becomes 4. In both cases listeners get
        // onStopped.
        Log.d(TAG, "show: " + location);
        // The location is stored before the readiness check, so even a refused show changes what
        // later analytics and popup reports use.
        this.location = location;
        if (isReady()) {
            if (popupMgr != null) {
                popupMgr.onRequestShow(TTPsourceType.TTP_INTERSTITIAL);
            }

            // Rechecked here because the SDK's own cache can differ from cacheStatus 2; a missing
            // ad takes the failure path.
            boolean hasInterstitial = Chartboost.hasInterstitial("sessionStart");
            if (hasInterstitial) {
                Chartboost.showInterstitial("sessionStart");

            } else {
                Log.e(TAG, "show:: chartboost is not loaded yet");
                for (PromotionListener listener : listeners) {
                    listener.onShowFailed();
                }
            }

            synchronized (this) {
                cacheStatus = hasInterstitial ? 4 : 1;
            }

            for (PromotionListener listener : listeners) {
                listener.onStopped("ad spent");
            }
            if (!hasInterstitial) {
                handleCaching();
            }

        } else {
            Log.d(TAG, "show: chartboost is not ready");
            return false;
        }
        return true;
    }

    @Override
    public boolean isReady() {
        // Ready means status 2, no-ads not purchased, and either no popup manager or one that
        // allows an interstitial now; for example status 4 while showing gives false, so a second
        // show is refused.
        return (popupMgr == null || popupMgr.shouldShow(TTPsourceType.TTP_INTERSTITIAL))
                && ! noAdsItemPurchased && cacheStatus == 2;
    }


    //******************PrivacySettings.Listener implementation***********************

    @Override
    public void onConsentUpdate() {
        // Consent is forwarded before caching, so a load that this update unblocks runs with the
        // new consent already set.
        setConsent();
        handleCaching();
    }

    public final void setConsent() {
        Log.d(TAG, "setConsent: ");

        // Unknown consent sends nothing; the later onConsentUpdate call forwards it.
        if (privacySettings != null && privacySettings.getConsent() == ConsentType.UNKNOWN) {
            Log.d(TAG, "setConsent - no consent yet.");
            return;
        }

        if( privacySettings != null && privacySettings.isCcpaJurisdiction() ){
            Log.d(TAG, "setConsent: ccpa jurisdiction, not needed to set consent");
            return;
        }

        boolean isUA = privacySettings != null && privacySettings.getConsent() == ConsentType.UA;

        // A missing privacy service counts as consent; otherwise only NE and PA do, so UA or any
        // other value sends NO_BEHAVIORAL.
        boolean gotConsent = privacySettings == null ||
                privacySettings.getConsent() == ConsentType.NE ||
                        privacySettings.getConsent() == ConsentType.PA;

        if (privacySettings != null) {
            privacySettings.getVersion();
        }
        if (privacySettings != null) {
            privacySettings.getConsent();
        }

        // Shared holder of the consent last forwarded to Chartboost
        if (ConsentState.instance == null) {
            // Double-checked creation under the class lock makes every instance share one holder,
            // so two promotion instances do not each forward the same consent.
            synchronized (ConsentState.class) {
                if (ConsentState.instance == null) {
                    ConsentState.instance = new ConsentState();
                }
            }
        }
        ConsentState forwardConsent = ConsentState.instance;
        Activity activity = appInfo.getActivity();

        // Forwards only when nothing is recorded (-1) or the choice flipped; for example stored 0
        // with gotConsent true compares false against true, so YES_BEHAVIORAL is sent and 1
        // stored, while a repeat with 1 stored is skipped.
        if (forwardConsent.consent == -1 || (forwardConsent.consent == 1) != gotConsent) {
            forwardConsent.consent = gotConsent ? 1 : 0;
            Log.d("TTPForwardConsentCrossPromotion", "setConsetChartboost gotConsent " + (gotConsent ? "YES" : "NO") + " isUA " + (isUA ? "YES" : "NO"));
            Chartboost.setPIDataUseConsent(activity, gotConsent ? Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL : Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL);
        } else {
            Log.d("TTPForwardConsentCrossPromotion", "setConsent No need to set consent - consent has not changed.");
        }
    }

    public final void trackUiInteraction(String uiAction) {
        // Builds a uiInteraction event with fixed UI name and type; a JSONException only prints
        // its trace, and the event is still sent with the fields added so far.
        JSONObject details = new JSONObject();
        try {
            details.put("UIAction", uiAction);
            details.put("UILocation", location != null ? location : "NA");
            details.put("UIName", "chartboost");
            details.put("UIType", "Popup");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (analytics != null) {
            analytics.logEvent(1L, "uiInteraction", details, false, true);
        }
    }


    //******************TTPService implementation***********************
    @Override
    public String getServiceVersion() {
        return TTPUtils.parseServiceVersion("6.2.0.0.1");
    }

    //******************TTPNoAdsItemPurchased implementation***********************

    @Override
    public void noAdsPurchased(boolean purchased) {
        // True makes isReady false and handleCaching return, without touching cacheStatus; false
        // reruns handleCaching, which loads only if the status is 1.
        noAdsItemPurchased = purchased;
        if(!purchased){
            handleCaching();
        } else {
            Log.v(TAG, "disabling due to noAds purchase");
            for (PromotionListener listener : listeners) {
                listener.onStopped("No Ads purchased - disabling CrossPromotion service");
            }
        }
    }


    //******************Misc implementation***********************
    /**
     * Chartboost related callbacks
     */

    @Override
    public void didInitialize() {
        super.didInitialize();
        Log.d(TAG, "didInitialize");
        // Guarded so a repeated callback does not rerun the first cache attempt; this is the only
        // place that sets chartboostInitialized.
        if (!chartboostInitialized) {
            Log.d(TAG, "initChartboostLifecycle: ");
            this.chartboostInitialized = true;
            handleCaching();
        }
    }

    @Override
    public void didCacheInterstitial(String location) {
        super.didCacheInterstitial(location);
        Log.d(TAG, "didCacheInterstitial: " + location);

        synchronized (this) {
            // The status becomes cached regardless of purchase state, but listeners get onCached
            // only while no-ads is not purchased.
            cacheStatus = 2;
        }

        if(!noAdsItemPurchased) {
            for (PromotionListener listener : listeners) {
                listener.onCached();
            }
        }
    }

    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        super.didFailToLoadInterstitial(location, error);
        Log.d(TAG, "didFailToLoadInterstitial: " + describeError(error));
        synchronized (this) {
            // Back to not cached, so the retry timer's handleCaching, or any other trigger, can
            // start a new load.
            cacheStatus = 1;
        }

        for (PromotionListener listener : listeners) {
            listener.onStopped(describeError(error));
        }

        // One retry 30000 ms (30 s) later, skipped while paused or while a timer is still held;
        // the timer runs RetryCacheTask on its own thread.
        if (!paused && retryTimer == null) {
            retryTimer = new Timer();
            retryTimer.schedule(new RetryCacheTask(this), 30000);
        }
    }

    @Override
    public void didDisplayInterstitial(String location) {
        super.didDisplayInterstitial(location);
        Log.d(TAG, "didDisplayInterstitial: ");
        adDisplayed = true;
        trackUiInteraction("Location Manager Pop Ups - Impression");

        JSONObject details = new JSONObject();
        try {
            details.put("adProvider", "Chartboost");
            details.put("adType", "INTERSTITIAL");
            details.put("adStatus", "SHOWN");
            details.put("location", this.location != null ? this.location : "NA");
            details.put("inHouse", 0);
            details.put("incentivizedAd", false);
            details.put("sessionIndex", sessionMgr.getSessionNumber());
            details.put("creativeId", "NA");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (analytics != null) {
            analytics.logEvent(3L, "adShow", details, false, true);
        }

        // Listeners get onShown after both analytics events; PopupListener then asks the popup
        // notifier to pause.
        for (PromotionListener listener : listeners) {
            listener.onShown();
        }
    }


    @Override
    public void didClickInterstitial(String location) {
        super.didClickInterstitial(location);
        Log.d(TAG, "didClickInterstitial: ");
        // Only the first click after a display is tracked and forwarded; later clicks on the same
        // ad are dropped until the next display.
        if (adDisplayed) {
            adDisplayed = false;
            trackUiInteraction("Location Manager Pop Ups - Click");

            for (PromotionListener listener : listeners) {
                listener.onClicked();
            }
        }
    }

    @Override
    public void didCloseInterstitial(String location) {
        super.didCloseInterstitial(location);
        Log.d(TAG, "didCloseInterstitial: ");
    }

    @Override
    public void didDismissInterstitial(String location) {
        super.didDismissInterstitial(location);
        Log.d(TAG, "didDismissInterstitial: ");
        synchronized (this) {
            // The status returns to not cached so the next handleCaching can load the following
            // ad.
            cacheStatus = 1;
        }

        trackUiInteraction("Location Manager Pop Ups - Close");

        for (PromotionListener listener : listeners) {
            listener.onDismissed();
        }


        // A Handler made here binds to the calling thread's looper; DelayedCacheCheck is posted to
        // run on it after 1000 ms.
        Handler mainHandler = new Handler();
        mainHandler.postDelayed(new DelayedCacheCheck(this), 1000);
    }

    @Override
    public void onRemoteConfigReady( JSONObject config) {
        Log.d(TAG, "onRemoteConfigReady: " + (config != null ? config.toString() : null) );
        if( config != null ){
            // A missing disableAds key defaults to the negation of the current value, so
            // adsEnabled keeps its value; for example with adsEnabled true the default is false,
            // and adsEnabled stays true, while disableAds true sets it false.
            adsEnabled = !config.optBoolean("disableAds", !adsEnabled);

            String newId = config.optString("chartboostId", null);
            String newSignature = config.optString("chartboostSignature", null);
            // Ids are replaced only when remote config supplies at least one; then both are taken
            // from it, so supplying only the id clears the signature and disables ads.
            if( newId != null || newSignature != null ){
                chartboostId = newId;
                chartboostSignature = newSignature;
                if( TextUtils.isEmpty(chartboostId) || TextUtils.isEmpty(chartboostSignature) || chartboostId.equals("disable") ){
                    adsEnabled = false;
                }
            }

            if( !adsEnabled ){
                Log.v(TAG, "disabling due to remote configuration");
            }
        }

        Log.v(TAG, "updateConfiguration:: appId=" + chartboostId + " appSignature=" + chartboostSignature);

        // Cleared even when config is null or ads are disabled, so the remote-config gate in
        // handleCaching no longer blocks; the SDK starts only while adsEnabled holds.
        waitingForRemoteConfig =false;
        if( adsEnabled ){
            initChartboost();
        }
    }

    public static String describeError(CBError.CBImpressionError error) {

        // Maps each known impression error to a readable message used in logs and in listener
        // onStopped reasons; any other value falls back to its enum name.
        if (error == CBError.CBImpressionError.ASSETS_DOWNLOAD_FAILURE) {
            return "Error downloading assets from Chartboost Server.";
        } else if (error == CBError.CBImpressionError.ERROR_CREATING_VIEW) {
            return "Error while creating views to display Chartboost ads.";
        } else if (error == CBError.CBImpressionError.ERROR_DISPLAYING_VIEW) {
            return "Error when trying to display view.";
        } else if (error == CBError.CBImpressionError.ERROR_PLAYING_VIDEO) {
            return "The Chartboost SDK has encountered an error while attempting to start video content.";
        } else if (error == CBError.CBImpressionError.FIRST_SESSION_INTERSTITIALS_DISABLED) {
            return "The Chartboost SDK is set to not show ads during the user\u2019s first-ever session.";
        } else if (error == CBError.CBImpressionError.NO_HOST_ACTIVITY) {
            return "No current activity with Chartboost is properly integrated.";
        } else if (error == CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE) {
            return "An impression is already visible or in the process of loading.";
        } else if (error == CBError.CBImpressionError.INTERNAL) {
            return "You enter NULL for your named location string.";
        } else if (error == CBError.CBImpressionError.INVALID_RESPONSE) {
            return "Invalid response from the Chartboost server.";
        } else if (error == CBError.CBImpressionError.NO_AD_FOUND) {
            return "Ad server hasn\u2019t found an appropriate interstitial to deliver to the device. This could be due to location, campaign filters, fill rate, or other factors.";
        } else if (error == CBError.CBImpressionError.SESSION_NOT_STARTED) {
            return "A valid Chartboost session has not been detected.";
        } else if (error == CBError.CBImpressionError.TOO_MANY_CONNECTIONS) {
            return "Too many simultaneous requests made to or from the same named location.";
        } else if (error == CBError.CBImpressionError.VIDEO_ID_MISSING) {
            return "Video URL is missing in response.";
        } else if (error == CBError.CBImpressionError.VIDEO_UNAVAILABLE) {
            return "Video is not available in cache.";
        } else if (error == CBError.CBImpressionError.WRONG_ORIENTATION) {
            return "Chartboost sends an interstitial of the wrong orientation to the device.";
        } else {
            return "Unknown Error (" + error.name() + ")";
        }
    }


}
