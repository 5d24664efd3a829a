package com.caltavia.ttplugins.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tells app starts, new sessions and plain returns apart. A return after more than
 * SESSION_TIMEOUT_MS in the background starts a new session; sessions are numbered across runs.
 */
public class TTPSessionMgr {
    public static final long SESSION_TIMEOUT_MS = 30 * 60 * 1000L;

    public enum SessionState {
        APP_START,
        NEW_SESSION,
        RESUME
    }

    private final SharedPreferences preferences;
    private boolean started;
    private long pausedAt;

    public TTPSessionMgr(Context context) {
        preferences = context.getSharedPreferences("ttpSession", Context.MODE_PRIVATE);
    }

    public static boolean isNewSession(SessionState sessionState) {
        return sessionState != SessionState.RESUME;
    }

    public int getSessionNumber() {
        return preferences.getInt("sessionNumber", 0);
    }

    SessionState onResume(long now) {
        SessionState state;
        if (!started) {
            started = true;
            state = SessionState.APP_START;
        } else {
            state = now - pausedAt > SESSION_TIMEOUT_MS ? SessionState.NEW_SESSION : SessionState.RESUME;
        }
        if (isNewSession(state)) {
            preferences.edit().putInt("sessionNumber", getSessionNumber() + 1).apply();
        }
        return state;
    }

    void onPaused(long now) {
        pausedAt = now;
    }
}
