package com.caltavia.ttplugins.core.common;

import org.json.JSONObject;

/** The plug-ins' configuration: one section per service. */
public class TTPConfiguration {
    private final JSONObject configuration;

    public TTPConfiguration(JSONObject configuration) {
        this.configuration = configuration;
    }

    /** The section of that name, or an empty object when it is missing. */
    public JSONObject getConfiguration(String section) {
        JSONObject result = configuration.optJSONObject(section);
        return result != null ? result : new JSONObject();
    }

    public boolean has(String section) {
        return configuration.has(section);
    }
}
