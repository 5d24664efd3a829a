/*
 * Robolectric tests for the promotion page: each test starts a TestHost, waits until
 * PromotionPageImpl reports its locations in loaded and the expected unit folders hold an md5.txt,
 * then checks the cache files, the requests the host's server received and the units each loader
 * kept. startMain can run again on the same host, so a later call sees what an earlier one left in
 * the cache directory.
 */
package com.caltavia.ttplugins;

import static com.caltavia.ttplugins.TestHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.caltavia.ttplugins.core.common.TTPUtils;
import com.caltavia.ttplugins.core.interfaces.Elephant;
import com.caltavia.ttplugins.elephant.TTPElephantImpl;
import com.caltavia.ttplugins.promotion.AdUnit;
import com.caltavia.ttplugins.promotion.PromotionPageImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    /**
     * Path prefix under which the server serves creative zips; both the request counts and the md5
     * of a creative URL are built from it.
     */
    private static final String CREATIVES = "/promotion/com.belroro.dessertdiy/creatives/";

    private static File units(TestHost host) {
        return new File(host.activity.getCacheDir(), "ttpsdk/promoPage/adUnits");
    }

    /**
     * A unit counts as on disk once its md5.txt exists; this is the marker every wait below polls
     * for.
     */
    private static boolean onDisk(TestHost host, String adUnitId) {
        return new File(units(host), adUnitId + "/md5.txt").exists();
    }

    /** Starts the plug-ins and waits until "main" is loaded with the given units on disk. */
    private static PromotionPageImpl startMain(TestHost host, String... adUnitIds) throws Exception {
        host.start();
        PromotionPageImpl page = host.service(PromotionPageImpl.class);
        // loaded maps each location to whether it succeeded; the wait also requires every named
        // unit's md5.txt, so the assertions that follow can read the files.
        await(() -> Boolean.TRUE.equals(page.loaded.get("main"))
                && Arrays.stream(adUnitIds).allMatch(id -> onDisk(host, id)));
        return page;
    }

    @Test
    public void mainLoadsOneCreativeSetOfEachUnitOfItsFirstPriorityBucket() throws Exception {
        TestHost host = new TestHost();
        PromotionPageImpl page = startMain(host, "cakeshop_main", "pizzaparty_main");

        // File.list gives no fixed order, so the names are sorted before they are compared with
        // the one svg plus the marker.
        String[] cakeshop = new File(units(host), "cakeshop_main").list();
        Arrays.sort(cakeshop);
        assertEquals(List.of("cakeshop_a.svg", "md5.txt"), Arrays.asList(cakeshop));
        // md5.txt holds TTPUtils.md5 of the full creative URL, query included, so another version
        // string would give a different stored hash.
        assertEquals(TTPUtils.md5(host.server.baseUrl() + CREATIVES + "cakeshop_a.zip?v=1"),
                new String(Files.readAllBytes(new File(units(host), "cakeshop_main/md5.txt").toPath())));
        assertTrue(new File(units(host), "pizzaparty_main/pizzaparty_a.svg").exists());
        // Max 2 is reached in priority 1, so the priority 2 unit is not downloaded.
        assertFalse(new File(units(host), "donutdash_main").exists());
        // The location's content is saved under main/content.json next to the unit folders.
        assertTrue(new File(host.activity.getCacheDir(), "ttpsdk/promoPage/main/content.json").exists());
        assertTrue(page.isReady("main"));
    }

    @Test
    public void aSecondStartFindsTheSetsOnDisk() throws Exception {
        TestHost host = new TestHost();
        startMain(host, "cakeshop_main", "pizzaparty_main");
        // The first start downloads two creative zips, one for each unit.
        assertEquals(2, host.server.requests(CREATIVES).size());

        // The second start names no units to wait for, since both are already in the cache.
        PromotionPageImpl page = startMain(host);
        // The location content is fetched on each start, two requests in all, while the creative
        // count stays at two: the sets on disk are reused.
        assertEquals(2, host.server.requests("/promotion/com.belroro.dessertdiy/main.json").size());
        assertEquals(2, host.server.requests(CREATIVES).size());
        assertTrue(page.isReady("main"));
    }

    @Test
    public void installedAndOwnAppsAreLeftOutAndOnlyANonCampaignTypeFallsBack() throws Exception {
        TestHost host = new TestHost();
        for (String app : List.of("com.example.cakeshop", "com.example.pizzaparty", "com.example.donutdash")) {
            host.server.markInstalled(app);
        }
        // With the promotion section removed, the first start builds no promotion page, so
        // Elephant can receive a TTID and learn the installed apps first.
        JSONObject promotion = (JSONObject) host.configuration.remove("promotionPage");
        host.start();
        ((TTPElephantImpl) host.service(Elephant.class)).onReceivedTTID("tt-1");
        // Waits until the last of the three installed apps is known as local.
        await(() -> host.service(Elephant.class).isLocalApp("com.example.donutdash"));

        // JSONObject.put returns the same object, so this restores the section with two locations
        // in one step.
        host.configuration.put("promotionPage", promotion.put("locations", new JSONArray(List.of("main", "more"))));
        host.start();
        PromotionPageImpl page = host.service(PromotionPageImpl.class);
        await(() -> page.loaded.size() == 2);
        // "main" is a campaign: with every unit installed it fails. "more" needs 2 games: the
        // fallback pass takes the installed ones, never the game's own app.
        assertEquals(Map.of("main", false, "more", true), page.loaded);
        // In "more", every unit except dessertdiy_more is selected; the adUnitId is the assertion
        // message.
        for (AdUnit adUnit : page.loaders.get("more").adUnits) {
            assertEquals(adUnit.adUnitId, !adUnit.adUnitId.equals("dessertdiy_more"), adUnit.selected);
        }
        // Only the two selected "more" units reach the adUnits folder; the failed "main"
        // downloaded nothing.
        assertEquals(List.of("cakeshop_more", "pizzaparty_more"), Arrays.asList(units(host).list()).stream().sorted().toList());
    }

    @Test
    public void impressionsPastTheMaxEndAUnitAndSwitchItsCreativeSlot() throws Exception {
        TestHost host = new TestHost();
        PromotionPageImpl page = startMain(host, "cakeshop_main", "pizzaparty_main");
        page.onImpression("cakeshop_main");
        page.onImpression("cakeshop_main");
        page.onClick("cakeshop_main");
        // Each impression is sent to /impression/promotion/<adUnitId>, so two requests are
        // awaited; the click is only counted on the unit.
        await(() -> host.server.requests("/impression/promotion/cakeshop_main").size() == 2);
        AdUnit cakeshop = (AdUnit) page.adUnitManager.adUnits.get("cakeshop_main");
        assertEquals(1, cakeshop.clicks);

        // switchPriorities [2]: from the second impression on, the set of slot 2 is the one.
        page = startMain(host);
        await(() -> new File(units(host), "cakeshop_main/cakeshop_b.svg").exists());
        // After this third impression, isEligible is false and the reloaded "main" no longer holds
        // the unit.
        page.onImpression("cakeshop_main");
        cakeshop = (AdUnit) page.adUnitManager.adUnits.get("cakeshop_main");
        assertFalse(cakeshop.isEligible());
        // page was reassigned, so it is copied into an effectively final local for the lambda to
        // read.
        PromotionPageImpl second = page;
        await(() -> second.isReady("main"));
        assertFalse(page.loaders.get("main").adUnits.contains(cakeshop));

        // Past its maxImpressions it gives its place to the priority 2 unit.
        startMain(host, "donutdash_main");
    }

    @Test
    public void aFailedOrNonZipCreativeIsSkippedAndAContentWithoutAdUnitsFails() throws Exception {
        TestHost host = new TestHost();
        host.configuration.getJSONObject("promotionPage").put("locations", new JSONArray(List.of("broken", "empty", "none")));
        host.start();
        PromotionPageImpl page = host.service(PromotionPageImpl.class);
        await(() -> page.loaded.size() == 3);

        // "broken" loads with its surviving unit, while "empty" and "none" fail.
        assertEquals(Map.of("broken", true, "empty", false, "none", false), page.loaded);
        // A missing zip and one that is plain text both fail; the next set is the one on disk.
        assertEquals(1, host.server.requests(CREATIVES + "missing.zip").size());
        assertEquals(1, host.server.requests(CREATIVES + "plain.zip").size());
        assertTrue(new File(units(host), "donutdash_broken/donutdash_a.svg").exists());
        // The unit whose adUnitId leads out of the adUnits folder is dropped; the one without
        // switchPriorities stays.
        assertEquals(1, page.loaders.get("broken").adUnits.size());
        // Nothing is written to the path that the dropped unit id points at outside the adUnits
        // folder.
        assertFalse(new File(units(host), "../escape").exists());
    }
}
