/*
 * Common face of every ad format: network and adapter info, request id, loading by key, loaded
 * state, and its unit id, network and format names.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders;

import org.json.JSONObject;

/** One ad of any format. */
public interface TTPAd {
    String getAdNetwork();

    JSONObject getAdapterResponseInfo();

    void loadAd(String key);

    String getAdRequestId();

    void setAdRequestId(String adRequestId);

    boolean isLoaded();

    String maxAdUnitId();

    String maxNetworkName();

    String maxAdFormat();
}
