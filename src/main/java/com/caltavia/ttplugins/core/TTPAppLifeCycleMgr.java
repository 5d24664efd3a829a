/*
 * Passes each Activity callback the host forwards to the registered listeners, in the order they
 * registered. Resume and pause first hand the current elapsed-realtime clock to the session
 * manager, so every listener's onResume gets the session state worked out for this return. Because
 * the list is copy-on-write, a listener may register during a dispatch; it misses the event
 * already in progress.
 */
package com.caltavia.ttplugins.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each Activity lifecycle event that the host forwards to every registered listener. */
public class TTPAppLifeCycleMgr {

    public interface Listener {
        void onResume(TTPSessionMgr.SessionState sessionState);

        void onPaused();

        void onDestroy();

        void onStart(Bundle savedInstanceState);

        void onStop();

        boolean onActivityResult(int requestCode, int resultCode, Intent data);

        boolean onBackPressed();
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final TTPSessionMgr sessionMgr;

    public TTPAppLifeCycleMgr(TTPSessionMgr sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    public void register(Listener listener) {
        listeners.add(listener);
    }

    public void onStart(Bundle savedInstanceState) {
        for (Listener listener : listeners) {
            listener.onStart(savedInstanceState);
        }
    }

    public void onResume() {
        // The state is worked out once, before any listener runs. elapsedRealtime keeps counting
        // through deep sleep and ignores wall-clock changes.
        TTPSessionMgr.SessionState state = sessionMgr.onResume(SystemClock.elapsedRealtime());
        for (Listener listener : listeners) {
            listener.onResume(state);
        }
    }

    public void onPaused() {
        // The stored pause time is what the next onResume compares against to choose between
        // RESUME and NEW_SESSION.
        sessionMgr.onPaused(SystemClock.elapsedRealtime());
        for (Listener listener : listeners) {
            listener.onPaused();
        }
    }

    public void onStop() {
        for (Listener listener : listeners) {
            listener.onStop();
        }
    }

    public void onDestroy() {
        for (Listener listener : listeners) {
            listener.onDestroy();
        }
    }

    /** True when some listener handled the result. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (Listener listener : listeners) {
            // The non-short-circuit |= still calls every listener after one has handled the
            // result.
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    /** True when every listener lets the press go on to the host. */
    public boolean onBackPressed() {
        // With no listeners, the press goes on to the host.
        boolean goOn = true;
        for (Listener listener : listeners) {
            // Every listener is still asked after one has returned false. For example, true,
            // false, true gives false.
            goOn &= listener.onBackPressed();
        }
        return goOn;
    }
}
