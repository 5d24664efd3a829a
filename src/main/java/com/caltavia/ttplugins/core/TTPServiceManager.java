/*
 * Builds one ServiceMap that each service receives and looks its dependencies up in. The
 * constructor adds the infrastructure services unconditionally, plus a Unity bridge when
 * configured. start() then creates the optional services one configuration section at a time. A
 * service can therefore find another in the map only if that one was added earlier in start(), or
 * by the game before start() ran. Once every configured service exists, each setup listener is
 * handed the same map.
 */
package com.caltavia.ttplugins.core;

import android.app.Activity;
import android.content.res.Configuration;

import com.caltavia.ttplugins.adproviders.TTPAdProviderImpl;
import com.caltavia.ttplugins.adsmanager.TTPAdsManagerImpl;
import com.caltavia.ttplugins.adsmanager.TTPMediationProviderImpl;
import com.caltavia.ttplugins.analyticsagents.firebase.FirebaseAgent;
import com.caltavia.ttplugins.appsflyer.TTPAppsFlyerImpl;
import com.caltavia.ttplugins.banners.TTPBanners;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPConfiguration;
import com.caltavia.ttplugins.core.common.TTPConnectivityManager;
import com.caltavia.ttplugins.core.common.TTPLocalStorage;
import com.caltavia.ttplugins.core.common.TTPPopupNotifier;
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory;
import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.interfaces.Analytics;
import com.caltavia.ttplugins.core.interfaces.AppsFlyer;
import com.caltavia.ttplugins.core.interfaces.Banners;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.CrossPromotion;
import com.caltavia.ttplugins.core.interfaces.ECPMService;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider;
import com.caltavia.ttplugins.core.interfaces.internal.TTPSetupListener;
import com.caltavia.ttplugins.core.interfaces.internal.TTPUnityMessenger;
import com.caltavia.ttplugins.crosspromotion.TTPCrossPromotionImpl;
import com.caltavia.ttplugins.ecpm.TTPEcpmService;
import com.caltavia.ttplugins.elephant.TTPElephantImpl;
import com.caltavia.ttplugins.interstitials.TTPInterstitialImpl;
import com.caltavia.ttplugins.openads.TTPOpenAdsImpl;
import com.caltavia.ttplugins.privacysettings.audience.AudienceInfo;
import com.caltavia.ttplugins.privacysettings.consent.TTPConsent;
import com.caltavia.ttplugins.privacysettings.unity.UnityPrivacySettingsDelegate;
import com.caltavia.ttplugins.promotion.PromotionPageImpl;
import com.caltavia.ttplugins.rewardedads.TTPRewardedAdsServiceImpl;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * What the host calls. The constructor fills the service map with the core services; the game
 * may then add its own (Billing, RemoteConfig, PopupMgr, ...); start() creates each service whose
 * configuration section is present, in dependency order, and tells the setup listeners. The host
 * forwards its Activity lifecycle to the TTPAppLifeCycleMgr service.
 */
public class TTPServiceManager {
    public static final String TTP_VERSION = "6.2.2";

    /** The services, each under its interface key; a missing key gives null. */
    public static class ServiceMap {
        /**
         * A ConcurrentHashMap lets services be read from worker threads while others are being
         * added. It rejects null keys and values, so addService with a null service throws
         * NullPointerException.
         */
        private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        public <T> T getService(Class<T> key) {
            // The unchecked cast holds because addService ties each value's type to its key.
            return (T) services.get(key);
        }

        public <T> void addService(Class<T> key, T service) {
            // A second add under the same key replaces the first.
            services.put(key, service);
        }
    }

    private final ServiceMap serviceMap = new ServiceMap();
    /**
     * Copy-on-write, so a listener may be added while start() is notifying.
     */
    private final List<TTPSetupListener> setupListeners = new CopyOnWriteArrayList<>();
    private final TTPConfiguration configuration;

    public static String getTTPVersion() {
        return TTP_VERSION;
    }

    /** A "unity" section in the configuration says the host is Unity. */
    public TTPServiceManager(Activity activity, JSONObject configuration) {
        // The raw JSON is wrapped once, and the same instance is stored in the map and consulted
        // by start().
        this.configuration = new TTPConfiguration(configuration);
        // One session manager is both a service and the one TTPAppLifeCycleMgr feeds resume and
        // pause times to, so every reader sees the same session count.
        TTPSessionMgr sessionMgr = new TTPSessionMgr(activity);
        // The manager puts itself in the map, so services can reach it there.
        serviceMap.addService(TTPServiceManager.class, this);
        serviceMap.addService(TTPAppInfo.class, new TTPAppInfo(activity));
        serviceMap.addService(TTPConfiguration.class, this.configuration);
        serviceMap.addService(TTPSessionMgr.class, sessionMgr);
        serviceMap.addService(TTPAppLifeCycleMgr.class, new TTPAppLifeCycleMgr(sessionMgr));
        serviceMap.addService(TTPLocalStorage.class, new TTPLocalStorage(activity));
        serviceMap.addService(TTPHttpConnectorFactory.class, new TTPHttpConnectorFactory());
        serviceMap.addService(PopupNotifier.class, new TTPPopupNotifier());
        serviceMap.addService(TTPConnectivityManager.class, new TTPConnectivityManager(activity));
        serviceMap.addService(TTPStartup.class, new TTPStartup());
        // Only the presence of the key matters; its contents are not read here.
        if (this.configuration.has("unity")) {
            serviceMap.addService(TTPUnityMessenger.class, new TTPUnityBridge());
        }
    }

    public ServiceMap getServiceMap() {
        return serviceMap;
    }

    /** Told once every configured service is set up. */
    public void registerSetupListener(TTPSetupListener listener) {
        setupListeners.add(listener);
    }

    /** Analytics and privacy come first: the other services read them when they are created. */
    public void start() {
        if (configuration.has("firebase")) {
            serviceMap.addService(Analytics.class, new FirebaseAgent(serviceMap, configuration.getConfiguration("firebase")));
        }
        if (configuration.has("appsFlyer")) {
            serviceMap.addService(AppsFlyer.class, new TTPAppsFlyerImpl(serviceMap, configuration.getConfiguration("appsFlyer")));
        }
        if (configuration.has("privacySettings")) {
            JSONObject privacy = configuration.getConfiguration("privacySettings");
            // Billing is present only if the game added it before start(). Without it, the no-ads
            // purchase counts as not made.
            Billing billing = serviceMap.getService(Billing.class);
            // Null without a unity section, in which case TTPConsent gets a null delegate.
            TTPUnityMessenger unityMessenger = serviceMap.getService(TTPUnityMessenger.class);
            // The value must match an AudienceMode constant exactly, or valueOf throws
            // IllegalArgumentException. NON_CHILDREN applies only when the key is missing.
            AudienceInfo audience = new AudienceInfo(AudienceMode.valueOf(privacy.optString("audienceMode", "NON_CHILDREN")));
            serviceMap.addService(AudienceInfo.class, audience);
            // The no-ads flag is read once, at creation time.
            serviceMap.addService(PrivacySettings.class, new TTPConsent(serviceMap, audience, privacy, privacy,
                    billing != null && billing.isNoAdsItemPurchased(),
                    unityMessenger != null ? new UnityPrivacySettingsDelegate(unityMessenger) : null));
        }
        if (configuration.has("ecpm")) {
            serviceMap.addService(ECPMService.class, new TTPEcpmService(serviceMap, configuration.getConfiguration("ecpm")));
        }
        if (configuration.has("elephant")) {
            serviceMap.addService(Elephant.class, new TTPElephantImpl(serviceMap, configuration.getConfiguration("elephant")));
        }
        // The ad formats, and the mediation, started once here; the ad services use them.
        if (configuration.has("additionalConfig")) {
            // The three mediation services are created together or not at all. The ad provider is
            // also handed the mediation provider directly.
            serviceMap.addService(TTPAdsManager.class, new TTPAdsManagerImpl(serviceMap));
            TTPMediationProviderImpl mediationProvider = new TTPMediationProviderImpl(serviceMap);
            serviceMap.addService(TTPMediationProvider.class, mediationProvider);
            serviceMap.addService(TTPAdProvider.class, new TTPAdProviderImpl(serviceMap, mediationProvider));
        }
        if (configuration.has("banners")) {
            // The banner sizes follow the Activity's orientation.
            boolean landscape = serviceMap.getService(TTPAppInfo.class).getActivity().getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            // Orientation is sampled only once, when start() runs. TTPBanners receives a fresh
            // object holding just that value, not the banners section of the configuration.
            serviceMap.addService(Banners.class, new TTPBanners(serviceMap,
                    new JSONObject(Map.of("orientation", landscape ? "landscape" : "portrait"))));
        }
        // Created before the interstitials, so the lookup below can find it.
        if (configuration.has("rewardedAds")) {
            serviceMap.addService(RewardedAds.class, new TTPRewardedAdsServiceImpl(serviceMap, configuration.getConfiguration("rewardedAds")));
        }
        // The interstitials service is also the rewarded service's backfill.
        if (configuration.has("interstitials")) {
            Interstitials interstitials = new TTPInterstitialImpl(serviceMap, configuration.getConfiguration("interstitials"));
            serviceMap.addService(Interstitials.class, interstitials);
            // Null when there is no rewardedAds section, and then no backfill is wired.
            RewardedAds rewardedAds = serviceMap.getService(RewardedAds.class);
            if (rewardedAds != null) {
                rewardedAds.setInterstitialService(interstitials);
            }
        }
        if (configuration.has("openAds")) {
            // Registered under the concrete class rather than an interface, so lookups must use
            // TTPOpenAdsImpl.class; PromotionPageImpl below is registered the same way.
            serviceMap.addService(TTPOpenAdsImpl.class, new TTPOpenAdsImpl(serviceMap, configuration.getConfiguration("openAds")));
        }
        if (configuration.has("crossPromotion")) {
            serviceMap.addService(CrossPromotion.class, new TTPCrossPromotionImpl(serviceMap, configuration.getConfiguration("crossPromotion")));
        }
        if (configuration.has("promotionPage")) {
            serviceMap.addService(PromotionPageImpl.class, new PromotionPageImpl(serviceMap, configuration.getConfiguration("promotionPage")));
        }
        // A listener registered after this loop has run is never told.
        for (TTPSetupListener listener : setupListeners) {
            listener.onSetupComplete(serviceMap);
        }
    }
}
