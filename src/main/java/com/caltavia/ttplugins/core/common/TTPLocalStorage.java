/*
 * Wraps one private SharedPreferences file named ttpLocalStorage, which SharedPreferences hands
 * out as one store, so all instances see the same values. Writes use apply: they reach memory at
 * once and disk later, so a read right after a write already sees the new value.
 */
package com.caltavia.ttplugins.core.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/** Key/value pairs kept across runs; an absent key reads as the default, or null. */
public class TTPLocalStorage {
    private final SharedPreferences preferences;

    public TTPLocalStorage(Context context) {
        preferences = context.getSharedPreferences("ttpLocalStorage", Context.MODE_PRIVATE);
    }

    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public void setFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public Set<String> getStringSet(String key) {
        Set<String> value = preferences.getStringSet(key, null);
        // Returns a copy, because the set SharedPreferences hands back must not be modified by
        // callers.
        return value != null ? new HashSet<>(value) : null;
    }

    public void setStringSet(String key, Set<String> value) {
        // Stores a copy, so later changes to the caller's set don't touch what apply is writing.
        preferences.edit().putStringSet(key, new HashSet<>(value)).apply();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    /** A null value removes the key. */
    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
