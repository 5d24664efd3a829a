/*
 * Models one promoted ad unit. It parses the unit's JSON settings, keeps per-unit impression and
 * click counts in SharedPreferences, decides eligibility and writes itself back to JSON.
 * loadFromJson has to run first: it fills the id that names both the cache directory and the
 * preferences file, computes installed from the bundle id, and builds the CreativeSet children
 * from the md5.txt list that CreativeSet.download writes. isEligible, verifyOnDisk and toJson then
 * read that state, and recordImpression and recordClick update the counters that isEligible
 * compares with the limits.
 */
package com.caltavia.ttplugins.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;
import com.caltavia.ttplugins.core.common.TTPFileUtils;
import com.caltavia.ttplugins.core.interfaces.Elephant;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdUnit {
    /**
     * Looked up once from the service map and may be null; when it is null, installed always ends
     * up false.
     */
    public final Elephant elephant;
    public int[] switchPriorities;
    public boolean selected;
    public int maxImpressions;
    public int maxClicks;
    public int priority;
    public String bundleId;
    public String url;
    public int minOS;
    public String adUnitId;
    public String adType;
    public JSONObject json;

    public int clicks, impressions;

    // targeting flags, loaded from json and used by the eligibility check
    public boolean showEvenIfInstalled;
    public boolean showOnPurchasedApp;

    public final TTPServiceManager.ServiceMap serviceMap;
    public boolean installed;
    public final TTPAppInfo appInfo;

    /**
     * Holds only the creative sets whose own loadFromJson succeeded. A HashSet has no defined
     * iteration order, and verifyOnDisk and toJson both walk it in that order.
     */
    public final HashSet<CreativeSet> creativeSets;
    public final TTPFileUtils fileUtils;


    public AdUnit(TTPAppInfo appInfo, TTPServiceManager.ServiceMap serviceMap)
    {
        this.appInfo = appInfo;
        this.creativeSets = new HashSet<>();
        this.fileUtils = new TTPFileUtils();
        this.serviceMap = serviceMap;
        elephant = this.serviceMap.getService(Elephant.class);
    }

    /**
     * Returns false at the first missing or invalid mandatory field; fields set before that point
     * keep their new values and later ones keep their old ones. The order matters: adUnitId is
     * checked before loadGatheredData uses it to name the preferences file, and parseTargeting
     * must set bundleId before installed is computed.
     */
    public boolean loadFromJson(JSONObject json)
    {
        try {
            creativeSets.clear();

            // Deep copy through a string round trip, so the put calls in toJson change this copy
            // and not the caller's object.
            this.json = new JSONObject(json.toString());
            String adUnitId = json.optString("adUnitId");
            this.adUnitId = adUnitId;
            if ((adUnitId == null) || (adUnitId.isEmpty())) {
                Log.e("AdUnit", "content.json do not contain the mandatory key: adUnitId");
                return false;
            }
            // Rejects ids that resolve outside the adUnits cache directory, such as "../x",
            // because the id later becomes a path segment for md5.txt and for downloads.
            if (!isInsideDirectory(this.appInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits", adUnitId)) {
                Log.e("AdUnit", "content.json contains an invalid adUnitId: " + adUnitId);
                return false;
            }
            loadGatheredData();
            String adType = json.optString("type");
            this.adType = adType;
            if ((adType == null) || (adType.isEmpty())) {
                Log.e("AdUnit", "content.json do not contain the mandatory key: type");
                return false;
            }
            // When a key is absent the defaults are priority 1, minOS 15, and limits of 1000
            // impressions and 1000 clicks.
            this.priority = json.optInt("priority", 1);
            this.minOS = json.optInt("minOS", 15);
            this.maxImpressions = json.optInt("maxImpressions", 1000);
            this.maxClicks = json.optInt("maxClicks", 1000);
            if (!parseTargeting(json))
                return false;
            JSONArray jsonPriorities = json.optJSONArray("switchPriorities");
            if (jsonPriorities == null) {
                this.switchPriorities = new int[0];
            } else {
                this.switchPriorities = new int[jsonPriorities.length()];
                // Any non-integer entry throws the whole list away, so [2, "x"] yields an empty
                // array rather than [2].
                for (int i = 0; i < jsonPriorities.length(); i++)
                    try {
                        this.switchPriorities[i] = jsonPriorities.getInt(i);
                    } catch (JSONException e) {
                        Log.e("AdUnit", "failed to parse prioritySwitch object for adUnit - " + adUnitId + ". will always be on priority 1.");
                        this.switchPriorities = new int[0];
                        break;
                    }
            }
            // A unit with no creative sets fails here, but a unit whose sets all fail their own
            // parse still returns true with an empty creativeSets.
            JSONArray jsonCreativeSets = json.optJSONArray("creativeSets");
            if ((jsonCreativeSets == null) || (jsonCreativeSets.length() == 0)) {
                Log.w("AdUnit", "adUnit with id - " + adUnitId + " did not contain any creative sets.");
                return false;
            }

            // md5.txt holds comma-separated MD5 hashes of the archive URLs already unpacked for
            // this unit; each CreativeSet checks its own URL against this text.
            String md5List = fileUtils.getStringFromFile(this.appInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + adUnitId + "/md5.txt");
            for (int i = 0; i < jsonCreativeSets.length(); i++) {
                CreativeSet creativeSet = new CreativeSet(this.appInfo, serviceMap);
                if (creativeSet.loadFromJson(jsonCreativeSets.getJSONObject(i), md5List)) {
                    this.creativeSets.add(creativeSet);
                }
            }
            // installed is true only when the promoted app is known to be installed locally
            if (bundleId != null && elephant != null && elephant.isLocalApp(bundleId)){
                this.installed = true;
            } else {
                this.installed = false;
            }


        } catch (JSONException e) {
            Log.e("AdUnit", "faild to read AdUnit from json object, exception: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links. With base B, the name
     * "u1" gives B/u1 and passes; "../u1" resolves beside B and fails; "." resolves to B itself
     * and fails, because B plus a separator must be the prefix. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(String baseDirectory, String name) {
        try {
            String base = new File(baseDirectory).getCanonicalPath();
            String target = new File(baseDirectory, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * optString returns an empty string for an absent key, so the unit is valid only if bundleId
     * or url is non-empty.
     */
    public boolean parseTargeting(JSONObject object) {
        this.showEvenIfInstalled = object.optBoolean("showEvenIfInstalled", false);
        this.showOnPurchasedApp = object.optBoolean("showOnPurchasedApp", true);
        this.bundleId = object.optString("bundleId");
        this.url = object.optString("url");
        if (((this.bundleId == null) || (this.bundleId.isEmpty())) && ((this.url == null) || (this.url.isEmpty()))) {
            Log.e("AdUnit", "content.json do not contain the mandatory key: bundleId or url");
            return false;
        }
        return true;
    }

    public void loadGatheredData() {
        // The file name includes the ad unit id, so each unit keeps its own counters across
        // restarts; absent keys read as 0.
        SharedPreferences p = this.appInfo.getActivity().getSharedPreferences("adUnitGatheredData" + this.adUnitId, Context.MODE_PRIVATE);
        if (p != null) {
            this.impressions = p.getInt("impressions", 0);
            this.clicks = p.getInt("clicks", 0);
        }
    }

    public boolean isEligible() {
        // Worked example: with maxImpressions 1000 the unit stays eligible through 999 recorded
        // impressions and drops out at 1000. An installed app is shown only when
        // showEvenIfInstalled is set, and a unit whose bundleId equals the host app's own id is
        // never eligible.
        return (this.clicks < this.maxClicks) && (this.impressions < this.maxImpressions) && (
                (!this.installed) || (this.showEvenIfInstalled)) &&
                ((this.bundleId == null) || (!this.bundleId.equals(this.appInfo.getAppId())));
    }

    /**
     * Writes the current fields into the copied JSON and returns that same object on every call.
     * creativeSets is rebuilt on each call and skips sets whose toJson returned null; null is
     * returned if any put throws.
     */
    public JSONObject toJson() {
        try {
            this.json.put("adUnitId", this.adUnitId);
            this.json.put("type", this.adType);
            this.json.put("bundleId", this.bundleId == null ? JSONObject.NULL : this.bundleId);
            this.json.put("url", this.url == null ? JSONObject.NULL : this.url);
            this.json.put("priority", this.priority);
            this.json.put("minOS", this.minOS);
            this.json.put("maxImpressions", this.maxImpressions);
            this.json.put("maxClicks", this.maxClicks);
            this.json.put("selected", this.selected);
            this.json.put("showEvenIfInstalled", this.showEvenIfInstalled);
            this.json.put("showOnPurchasedApp", this.showOnPurchasedApp);
            this.json.put("installed", this.installed);

            JSONArray cs = new JSONArray();
            for (CreativeSet creativeSet : this.creativeSets) {
                JSONObject setJson = creativeSet.toJson();
                if (setJson != null) {
                    cs.put(setJson);
                }
            }
            this.json.put("creativeSets", cs);
        } catch (JSONException e) {
            Log.e("AdUnit", "faild to read AdUnit from json object, exception: " + e.getMessage());
            return null;
        }
        return this.json;
    }

    // Checks the first creative set marked as on disk; clears the mark if any of its files is missing.
    public boolean verifyOnDisk() {
        // Returns false when no set is marked on disk. Clearing existsOnDisk after a failed check
        // makes a later CreativeSet.download fetch the archive again instead of returning
        // ALREADY_EXISTS.
        for (CreativeSet creativeSet : this.creativeSets) {
            if (creativeSet.existsOnDisk) {
                if (creativeSet.resourceFiles.isEmpty()) {
                    Log.e("CreativeSet", "robin: verifyOnDisk adUnitName: " + this.adUnitId + " mExistsOnDisk: false ");
                    creativeSet.existsOnDisk = false;
                    return false;
                }
                String adUnitDirectory = creativeSet.appInfo.getCacheDir() + "/ttpsdk/promoPage/adUnits/" + this.adUnitId;
                for (String resourceName : creativeSet.resourceFiles) {
                    // Only the last path segment of each resource name is looked up in the unit
                    // directory, so "img/banner.png" is checked as
                    // <cache>/ttpsdk/promoPage/adUnits/<id>/banner.png.
                    String filePath = adUnitDirectory + "/" + resourceName.substring(resourceName.lastIndexOf('/') + 1);
                    Log.e("CreativeSet", "robin: verifyOnDisk 1.5 adUnitName: " + this.adUnitId + " str: " + filePath);
                    if (!creativeSet.fileUtils.isFileExist(filePath)) {
                        Log.e("CreativeSet", "robin: verifyOnDisk 2 adUnitName: " + this.adUnitId + " mExistsOnDisk: false str: " + filePath);
                        creativeSet.existsOnDisk = false;
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return this.adUnitId + ", selected - " + this.selected + ", type - " + this.adType;
    }

    /**
     * Updates the in-memory count first and then persists it with apply, which writes to disk
     * asynchronously; loadGatheredData reads the stored value back on the next parse.
     */
    public void recordImpression() {
        this.impressions += 1;
        Log.v("AdUnit", "AdUnitId - " + this.adUnitId + " -- Logged impression. Total impressions - " + this.impressions + ", Max impressions - " + this.maxImpressions);
        SharedPreferences.Editor editor = this.appInfo.getActivity().getSharedPreferences("adUnitGatheredData" + this.adUnitId, Context.MODE_PRIVATE).edit();
        editor.putInt("impressions", this.impressions);
        editor.apply();
    }

    /**
     * Uses the same per-unit preferences file as recordImpression, under the key clicks.
     */
    public void recordClick() {
        this.clicks += 1;
        Log.v("AdUnit", "AdUnitId - " + this.adUnitId + " -- Logged click. Total clicks - " + this.clicks + ", Max clicks - " + this.maxClicks);
        SharedPreferences.Editor editor = this.appInfo.getActivity().getSharedPreferences("adUnitGatheredData" + this.adUnitId, Context.MODE_PRIVATE).edit();
        editor.putInt("clicks", this.clicks);
        editor.apply();
    }
}
