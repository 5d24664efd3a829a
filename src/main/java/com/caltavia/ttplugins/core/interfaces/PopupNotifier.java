package com.caltavia.ttplugins.core.interfaces;

/** Tells listeners that a popup pauses or resumes what is on screen. */
public interface PopupNotifier {
    void requestPopupAction(Action action, String source);

    enum Action {
        PAUSE,
        RESUME
    }

    interface NotifyPopupListener {
        void onPopupStatusChanged(Action action, String source);
    }
}
