/*
 * Caches AdUnit objects by adUnitId and refreshes them from new JSON, so repeated loads of one id
 * reuse the same object whenever its reload succeeds.
 */
package com.caltavia.ttplugins.promotion;

import android.util.Log;

import com.caltavia.ttplugins.core.TTPServiceManager;
import com.caltavia.ttplugins.core.common.TTPAppInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdUnitManager {

    public final HashMap<String, AdUnit> adUnits;
    public final TTPAppInfo appInfo;
    public final TTPServiceManager.ServiceMap serviceMap;

    public AdUnitManager(TTPAppInfo appInfo, TTPServiceManager.ServiceMap serviceMap) {
        this.appInfo = appInfo;
        adUnits = new HashMap<>();

        this.serviceMap = serviceMap;
    }


    /**
     * Returns null for null JSON, for a missing or empty adUnitId, or when the unit fails to
     * parse. If an existing unit fails to reload, a fresh AdUnit is tried; if that also fails,
     * null is returned and the old entry stays in the map.
     */
    public AdUnit getOrCreateAdUnit(JSONObject adUnitJson)
    {
        if (adUnitJson == null)
        {
            Log.e("AdUnitMgr", "Could not craete set for adUnit json is null");
            return null;
        }

        String unitID = null;
        try {
            // getString throws when the key is absent, which leaves unitID null so that the check
            // below returns null.
            unitID = adUnitJson.getString("adUnitId");
        } catch (JSONException e) {
            Log.e("AdUnitMgr", "failed to parse adUnitId in given json. exception - " + e.getMessage());
        }

        if ((unitID == null) || (unitID.isEmpty()))
        {
            Log.e("AdUnitMgr", "Could not create ad unit since unitID is nil or empty");
            return null;
        }

        AdUnit adUnit = this.adUnits.get(unitID);
        if ((adUnit != null) && (adUnit.loadFromJson(adUnitJson)))
        {
            Log.v("AdUnitMgr", "adUnit: " + unitID + " already exists.");
            return adUnit;
        }

        Log.v("AdUnitMgr", "adUnit: " + unitID + " does not exists, creating new.");
        adUnit = new AdUnit(appInfo, serviceMap);
        if (!adUnit.loadFromJson(adUnitJson))
        {
            Log.e("AdUnitMgr", "Failed to create ad unit: " + unitID + " json: " + adUnitJson.toString());
            return null;
        }
        this.adUnits.put(unitID, adUnit);
        return adUnit;
    }

}
