/*
 * Drives the banner service end to end under Robolectric. Each test builds a TTPServiceManager
 * from the TestHost activity and configuration, resumes it, and then calls show, hide, the
 * remote-config hook or a purchase listener on TTPBanners. Results are observed rather than
 * returned: shown() reads the single visible child of bannerLayout, heights() parses the
 * OnBannersStatusChange messages recorded on UnityPlayer.messages, and await polls until a
 * condition holds. Work crosses the manager's executor and the main looper, so settle() drains
 * both before any check that something did not happen.
 */
package com.caltavia.ttplugins;

import static com.caltavia.ttplugins.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.caltavia.ttplugins.banners.TTPBanners;
import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.interfaces.Banners;
import com.caltavia.ttplugins.core.interfaces.Billing;
import com.caltavia.ttplugins.core.interfaces.PopupNotifier;
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdsManager;
import com.caltavia.ttplugins.core.interfaces.internal.TTPNoAdsItemPurchased;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.unity3d.player.UnityPlayer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BannersTest {
    /**
     * The banner unit id the host configuration starts with; tests that never set a key still
     * await adMobShown(KEY), and tests that change the key set it back to this value.
     */
    private static final String KEY = "ca-app-pub-3940256099942544/9214589741";
    private TestHost host;
    private TTPBanners banners;

    /**
     * Unity messages and analytics events are kept per process, so both are cleared before a new
     * host is built; tearDown stops that host's local server.
     */
    @Before
    public void setUp() throws Exception {
        UnityPlayer.messages.clear();
        host = new TestHost();
        FirebaseAnalytics.getInstance(host.activity).resetAnalyticsData();
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /** Starts with the given game services, each under the interface it implements. */
    @SuppressWarnings("unchecked")
    private void begin(Object... gameServices) {
        // Each service is registered under the first interface its class implements, so the order
        // of implemented interfaces decides the key; an anonymous Billing lands under Billing.
        host.manager = new TTPServiceManager(host.activity, host.configuration);
        for (Object service : gameServices) {
            host.manager.getServiceMap().addService((Class<Object>) service.getClass().getInterfaces()[0], service);
        }
        // Services are added before start() so that they are present when the manager starts its
        // services.
        host.manager.start();
        banners = (TTPBanners) host.service(Banners.class);
    }

    /** Starts and resumes, then waits for the house ads and the AdMob key. */
    private void start(Object... gameServices) throws Exception {
        begin(gameServices);
        host.lifecycle().onResume();
        // Polls the manager's provider state directly. The consent test does not want the resume
        // this waits for, so it calls begin instead.
        await(() -> banners.bannersManager.houseAdsProvider.loaded && banners.bannersManager.admobProvider.isEnabled());
    }

    private static List<String> heights() {
        // Keeps the text after the first ':' and drops the final character, so a message whose
        // tail is ':50' followed by one closing character yields "50".
        return UnityPlayer.messages.stream().filter(m -> m.contains("OnBannersStatusChange"))
                .map(m -> m.substring(m.indexOf(':') + 1, m.length() - 1)).collect(Collectors.toList());
    }

    private static String lastHeight() {
        // Throws if no status message has arrived yet, so callers await a show or a hide first.
        List<String> heights = heights();
        return heights.get(heights.size() - 1);
    }

    /** The one view the visible strip holds, else null. */
    private View shown() {
        // Visibility and exactly one child are both required, so an invisible strip, or one
        // holding two views, counts as showing nothing.
        return banners.bannerLayout.getVisibility() == View.VISIBLE && banners.bannerLayout.getChildCount() == 1
                ? banners.bannerLayout.getChildAt(0) : null;
    }

    private BooleanSupplier adMobShown(String key) {
        // The AdView must hold a child view as well as the expected unit id, so an AdView that was
        // added but is still empty does not count.
        return () -> shown() instanceof AdView && ((AdView) shown()).getChildCount() == 1 && key.equals(((AdView) shown()).getAdUnitId());
    }

    /**
     * A minimal request for calling the WebViewClient hooks directly; only the URL and the
     * main-frame flag vary between calls.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private BooleanSupplier gone() {
        // Hidden means GONE and emptied, not merely invisible.
        return () -> banners.bannerLayout.getVisibility() == View.GONE && banners.bannerLayout.getChildCount() == 0;
    }

    /** Lets the manager's executor and the main looper finish what is queued. */
    private void settle() throws Exception {
        // Each round blocks on an empty task submitted to the executor and then runs everything
        // queued on the main looper. Three rounds cover chains that bounce between the two.
        for (int i = 0; i < 3; i++) {
            banners.bannersManager.executor.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void showPlacesTheLoadedAdMobBannerAtTheBottomAndReportsItsHeight() throws Exception {
        start();
        assertTrue(banners.show());
        // Requiring exactly one status report proves this show reported its height once.
        await(() -> adMobShown(KEY).getAsBoolean() && heights().size() == 1);
        int height = banners.bannerLayout.getHeight();
        assertTrue(height > 0);
        assertEquals(String.valueOf(height), lastHeight());
        assertEquals(height, banners.getAdHeight());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) banners.bannerLayout.getLayoutParams();
        // Bottom alignment applies when the configuration has no alignToTop.
        assertEquals(RelativeLayout.TRUE, params.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
    }

    @Test
    public void hideTakesTheStripAwayAndReportsNoHeightUntilTheNextShow() throws Exception {
        // Set before start so that the configuration is read with it.
        host.configuration.getJSONObject("banners").put("alignToTop", true);
        start();
        banners.show();
        await(adMobShown(KEY));
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) banners.bannerLayout.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_TOP));
        assertTrue(banners.hide());
        await(gone());
        // After hide the last report is "0", and getAdHeight follows it.
        assertEquals("0", lastHeight());
        assertEquals(0, banners.getAdHeight());
        assertTrue(banners.show());
        // Waiting for a non-zero report tells the new show's report apart from the "0" sent by
        // hide.
        await(() -> adMobShown(KEY).getAsBoolean() && !lastHeight().equals("0"));
        assertEquals(banners.bannerLayout.getHeight(), banners.getAdHeight());
    }

    @Test
    public void withNoAdMobFillTheHouseAdsPageShowsItsLinksOpenTheStoreAndItsViewIsCounted() throws Exception {
        start();
        // An empty unit id leaves AdMob with no fill, so the house-ads page takes the strip.
        host.service(TTPAdsManager.class).getBannerAd().setAdUnitId("", false, false);
        banners.show();
        await(() -> shown() instanceof WebView);
        WebView web = (WebView) shown();
        // The folder in the app cache where the house-ads bundle is unpacked.
        Path dir = Path.of(host.activity.getCacheDir().getAbsolutePath(), "ttp", "houseads");
        String url = shadowOf(web).getLastLoadedUrl();
        // The page is loaded over the asset-loader host with the height as a query parameter, not
        // from a file URL.
        assertTrue(url.startsWith("https://appassets.androidplatform.net/houseads/index.html?height="));
        assertTrue(Files.exists(dir.resolve("thumbnails/com.example.donutdash.svg")));
        String page = Files.readString(dir.resolve("index.html"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The page is served from the downloaded folder; scripts in it read no file.
        assertEquals(page, new String(client.shouldInterceptRequest(web, request(url, true)).getData().readAllBytes(), StandardCharsets.UTF_8));
        assertFalse(web.getSettings().getAllowFileAccessFromFileURLs() || web.getSettings().getAllowUniversalAccessFromFileURLs());
        // A missing image leaves the banner up.
        client.onReceivedError(web, request(url.replaceFirst("index.html.*", "missing.png"), false), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "not found"; }
        });
        // Lets any reaction to the error run before checking that the page is still up.
        settle();
        assertTrue(banners.bannersManager.houseAdsProvider.loaded && shown() == web);
        // The open link and the impression URL are taken from the downloaded page itself, so the
        // test follows whatever the bundle contains.
        Matcher open = Pattern.compile("href=\"(privotec://open[^\"]*)\"").matcher(page);
        Matcher view = Pattern.compile("encodeURIComponent\\(\"([^\"]*)\"\\)").matcher(page);
        assertTrue(open.find() && view.find());

        // true means the WebView does not navigate; instead an activity is started for the store
        // page of the app named in the link.
        assertTrue(client.shouldOverrideUrlLoading(web, open.group(1)));
        assertEquals("https://play.google.com/store/apps/details?id=com.example.cakeshop",
                shadowOf(host.activity).getNextStartedActivity().getDataString());
        // The view callback carries the impression URL percent-encoded, as the page's
        // encodeURIComponent would, and it must reach the local server once.
        client.shouldOverrideUrlLoading(web, "privotec://view?view=1&impressionUrl=" + URLEncoder.encode(view.group(1), StandardCharsets.UTF_8));
        await(() -> host.server.requests("/impression/houseads/").size() == 1);
        List<String> shows = FirebaseAnalytics.getInstance(host.activity).getLoggedEvents().stream()
                .filter(e -> e.getKey().equals("adShow")).map(e -> e.getValue().getString("adProvider")).collect(Collectors.toList());
        // Exactly one adShow event is logged, and it is tagged HouseAds.
        assertEquals(List.of("HouseAds"), shows);

        // A loaded AdMob banner comes before house ads.
        host.service(TTPAdsManager.class).getBannerAd().setAdUnitId(KEY, false, false);
        // requestAd starts a new load now that the key is back.
        banners.requestAd();
        await(adMobShown(KEY));
    }

    @Test
    public void withHouseAdsDisabledAndNoFillNothingShowsUntilAdMobLoads() throws Exception {
        // With houseAdsDisabled there is nothing to fall back on when AdMob fails to load.
        host.configuration.getJSONObject("banners").put("houseAdsDisabled", true);
        start();
        host.service(TTPAdsManager.class).getBannerAd().setAdUnitId("", false, false);
        banners.show();
        // The failed load shows only in the provider's log, so the test waits on that tag.
        await(() -> ShadowLog.getLogsForTag("TTPAdmobBannersProvider").stream().anyMatch(l -> l.msg.contains("onAdFailedToLoad")));
        // settle before asserting GONE, so that a late reaction cannot change the strip after the
        // check.
        settle();
        assertTrue(gone().getAsBoolean());
        host.service(TTPAdsManager.class).getBannerAd().setAdUnitId(KEY, false, false);
        banners.requestAd();
        await(adMobShown(KEY));
    }

    @Test
    public void aPopupOrTheBackgroundPausesTheStripAndOnlyItsOwnResumeShowsItForTheRemainingTime() throws Exception {
        start();
        banners.show();
        await(adMobShown(KEY));
        PopupNotifier popups = host.service(PopupNotifier.class);
        // The source string names the popup. Only a RESUME with the same source ends the pause,
        // which the PromotionPage resume below shows.
        popups.requestPopupAction(PopupNotifier.Action.PAUSE, "TTPRewardedAdsServiceImpl");
        await(gone());
        assertEquals("0", lastHeight());
        // The display timer is dropped while the strip is paused.
        assertNull(banners.adTimer);
        popups.requestPopupAction(PopupNotifier.Action.RESUME, "PromotionPage");
        settle();
        assertTrue(gone().getAsBoolean());
        popups.requestPopupAction(PopupNotifier.Action.RESUME, "TTPRewardedAdsServiceImpl");
        await(() -> adMobShown(KEY).getAsBoolean() && !lastHeight().equals("0"));
        assertNotNull(banners.adTimer);
        // unpauseBanners logs the remaining display time in milliseconds as its last word; it must
        // lie between 0 and 30 000.
        String remaining = ShadowLog.getLogsForTag("TTPBanners").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("unpauseBanners:: remaining time - ")).findFirst().get();
        int millis = Integer.parseInt(remaining.substring(remaining.lastIndexOf(' ') + 1));
        assertTrue(millis > 0 && millis <= 30_000);

        // Going to the background hides the strip like a popup, and the next resume shows it
        // again.
        host.lifecycle().onPaused();
        await(gone());
        host.lifecycle().onResume();
        await(adMobShown(KEY));

        // A show asked for during a popup waits for its end.
        banners.hide();
        popups.requestPopupAction(PopupNotifier.Action.PAUSE, "TTPRewardedAdsServiceImpl");
        // show returns false while paused, but the request is kept and carried out on the matching
        // resume.
        assertFalse(banners.show());
        await(gone());
        popups.requestPopupAction(PopupNotifier.Action.RESUME, "TTPRewardedAdsServiceImpl");
        await(adMobShown(KEY));
    }

    @Test
    public void remoteConfigurationAppliesANewKeyDisablesWithDisableAndReEnablesWithoutAKey() throws Exception {
        start();
        banners.show();
        await(adMobShown(KEY));
        // A new bannersAdMobKey swaps the unit on the strip without another show call.
        banners.onRemoteConfigReady(new JSONObject("{\"bannersAdMobKey\":\"new-unit\"}"));
        await(adMobShown("new-unit"));
        // The literal "disable" hides the strip and makes show refuse.
        banners.onRemoteConfigReady(new JSONObject("{\"bannersAdMobKey\":\"disable\"}"));
        await(gone());
        assertEquals("0", lastHeight());
        assertFalse(banners.show());
        // A config without bannersAdMobKey re-enables the configured KEY, and adDisplayTime is
        // read from the same object.
        banners.onRemoteConfigReady(new JSONObject("{\"adDisplayTime\":20}"));
        assertTrue(banners.show());
        await(adMobShown(KEY));
        assertEquals(20, banners.adDisplayTime);
        // disableAds turns banners off as well.
        banners.onRemoteConfigReady(new JSONObject("{\"disableAds\":true}"));
        await(gone());
        assertFalse(banners.show());
    }

    @Test
    public void aNoAdsPurchaseDisablesTheBannersWhateverElseEnablesThemUntilItIsLifted() throws Exception {
        // Collects the listeners the service registers, so the test can fire purchase changes
        // itself.
        List<TTPNoAdsItemPurchased> purchases = new CopyOnWriteArrayList<>();
        start(new Billing() {
            public void registerNoAdsItemPurchasedListener(TTPNoAdsItemPurchased listener) { purchases.add(listener); }
            // Reports a purchase from the start, so the first show is refused.
            public boolean isNoAdsItemPurchased() { return true; }
        });
        assertFalse(banners.show());
        purchases.get(0).noAdsPurchased(false);
        assertTrue(banners.show());
        await(adMobShown(KEY));

        purchases.get(0).noAdsPurchased(true);
        await(gone());
        assertEquals("0", lastHeight());
        // An empty remote config must not re-enable banners while the purchase stands.
        banners.onRemoteConfigReady(new JSONObject("{}"));
        assertFalse(banners.show());
        purchases.get(0).noAdsPurchased(false);
        assertTrue(banners.show());
        await(adMobShown(KEY));
    }

    @Test
    public void eachPaidBannerEventReachesUnityWithItsAdUnit() throws Exception {
        start();
        banners.show();
        await(() -> UnityPlayer.messages.stream().anyMatch(m -> m.contains("OnBannersILRD")));
        String ilrd = UnityPlayer.messages.stream().filter(m -> m.contains("OnBannersILRD")).findFirst().get();
        // The payload is the JSON object that starts at the first '{' of the message.
        JSONObject params = new JSONObject(ilrd.substring(ilrd.indexOf('{')));
        assertEquals(KEY, params.getString("adUnitID"));
        assertEquals(0.001, params.getDouble("revenue"), 1e-9);
    }

    @Test
    public void aShowBeforeConsentIsKnownWaitsAndHappensOnceItIs() throws Exception {
        // No resume yet, so consent is still unknown.
        begin();
        // show returns false but is remembered until consent is known.
        assertFalse(banners.show());
        settle();
        assertTrue(gone().getAsBoolean());
        // The first resume brings the consent.
        host.lifecycle().onResume();
        await(adMobShown(KEY));
    }
}
