/*
 * Fans each popup pause or resume request out to the registered listeners, in the order they were
 * added.
 */
package com.caltavia.ttplugins.core.common;

import com.caltavia.ttplugins.core.interfaces.PopupNotifier;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Passes each popup pause or resume, with its source, to every listener. */
public class TTPPopupNotifier implements PopupNotifier {
    /**
     * Copy-on-write lets listeners be added during a dispatch: the loop keeps iterating its
     * snapshot. A listener added twice is called twice.
     */
    private final List<NotifyPopupListener> listeners = new CopyOnWriteArrayList<>();

    public void addPopupListener(NotifyPopupListener listener) {
        listeners.add(listener);
    }

    @Override
    public void requestPopupAction(Action action, String source) {
        for (NotifyPopupListener listener : listeners) {
            listener.onPopupStatusChanged(action, source);
        }
    }
}
