/*
 * Runs the whole plug-in stack once inside a Robolectric test and prints what each service
 * answers. It starts a local server and a real Activity, then starts the service manager with the
 * shipped configuration pointed at that server. It forwards start and resume by hand and pumps the
 * main looper while background replies arrive. Only then does it query ads, eCPM, promotion pages
 * and consent. Last, it pauses, stops and shuts the server down.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.caltavia.ttplugins.core.TTPAppLifeCycleMgr;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.enums.TTPMonetizationType;
import com.caltavia.ttplugins.core.interfaces.Banners;
import com.caltavia.ttplugins.core.interfaces.ECPMService;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.core.interfaces.Interstitials;
import com.caltavia.ttplugins.core.interfaces.PrivacySettings;
import com.caltavia.ttplugins.core.interfaces.RewardedAds;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdProvider;
import com.caltavia.ttplugins.privacysettings.consent.TTPConsent;
import com.caltavia.ttplugins.promotion.PromotionPageImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.LocalServer;

/**
 * The example host: the game Activity under Robolectric, the plug-ins started with the shipped
 * configuration pointed at the local server, and the lifecycle forwarded. Unity's stand-in prints
 * every message that reaches it; this prints what the services answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    @Test
    public void run() throws Exception {
        // The server goes first because the configuration text is rewritten to its base URL before
        // anything starts.
        LocalServer server = LocalServer.start();
        // setup() takes the Activity through create, start and resume, so the plug-ins get a live
        // Activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Host.start installs a test WorkManager before it builds the manager, so any work the
        // services enqueue has somewhere to run.
        TTPServiceManager manager = Host.start(activity, Host.configuration(server.baseUrl()));
        TTPServiceManager.ServiceMap services = manager.getServiceMap();
        TTPAppLifeCycleMgr lifecycle = services.getService(TTPAppLifeCycleMgr.class);

        TTPAdProvider ads = services.getService(TTPAdProvider.class);
        RewardedAds rewarded = services.getService(RewardedAds.class);
        Interstitials interstitials = services.getService(Interstitials.class);

        Banners banners = services.getService(Banners.class);
        // Kept until consent is known, then shown.
        System.out.println("banners show = " + banners.show());

        // The lifecycle is forwarded in the order an app sees it. Pause and stop follow at the
        // end.
        lifecycle.onStart(null);
        lifecycle.onResume();
        // One hundred rounds of idling plus a 20 ms sleep give roughly two seconds. Each idle runs
        // the main-thread tasks posted so far, and each sleep lets other threads post their
        // replies.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("mediation initiated = " + ads.isMediationInitiated() + ", rewarded ready = " + rewarded.isReady()
                + ", interstitial ready as RV backfill = " + interstitials.isReadyAsRVBackfill());
        System.out.println("rewarded show(\"example\") = " + rewarded.show("example"));
        // Idles once more so that main-thread work posted by the show runs before the banner
        // height is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("banner height = " + banners.getAdHeight());

        ECPMService ecpm = services.getService(ECPMService.class);
        // Asks once for every monetization type, so each type's eCPM is printed.
        for (TTPMonetizationType type : TTPMonetizationType.values()) {
            System.out.println("eCPM " + type + " = " + ecpm.getECPM(type));
        }
        Elephant elephant = services.getService(Elephant.class);
        System.out.println("isLocalApp(" + activity.getPackageName() + ") = " + elephant.isLocalApp(activity.getPackageName()));
        PromotionPageImpl promotion = services.getService(PromotionPageImpl.class);
        // The loaders' keys give the locations. loaded.get prints null for a location with no
        // entry.
        for (String location : promotion.loaders.keySet()) {
            System.out.println("promotion page " + location + ": loaded " + promotion.loaded.get(location) + ", ready " + promotion.isReady(location));
        }

        // The cast holds only while PrivacySettings is served by TTPConsent. Any other
        // implementation throws ClassCastException here.
        TTPConsent consent = (TTPConsent) services.getService(PrivacySettings.class);
        System.out.println("consent = " + consent.getConsent() + ", TTID = " + consent.getTTID()
                + ", GDPR = " + consent.isGdprJurisdiction() + ", CCPA = " + consent.isCcpaJurisdiction());

        lifecycle.onPaused();
        lifecycle.onStop();
        // The server stops only after the stop event, so calls made during pause and stop can
        // still reach it.
        server.stop();
    }
}
