package com.caltavia.ttplugins.banners;

import java.util.HashSet;
import java.util.Set;

/**
 * The banner state, derived from the sources that disable the banners, the sources that pause
 * them and whether a show is wanted: any disable source gives 1 (DISABLED); else any pause source
 * gives 3 (PAUSED) when a show is wanted, 5 (PAUSED_HIDDEN) when not; else 2 (SHOWN) or 4 (HIDDEN).
 * Events: 1 show, 2 hide, 3 enable, 4 disable, 5 pause, 6 resume. Each source is lifted only by
 * the same source; show and hide ignore theirs. A show while disabled is not kept.
 */
public final class BannerStateMachine {

    public volatile int state = 4;
    /** The state before the last transition, set on every call. */
    public volatile int previousState = 4;

    private final Set<String> disableSources = new HashSet<>();
    private final Set<String> pauseSources = new HashSet<>();
    private boolean showWanted;

    /** @return the new state */
    public synchronized int transition(int event, String source) {
        switch (event) {
            case 1: showWanted = disableSources.isEmpty(); break;
            case 2: showWanted = false; break;
            case 3: disableSources.remove(source); break;
            case 4: disableSources.add(source); break;
            case 5: pauseSources.add(source); break;
            case 6: pauseSources.remove(source); break;
        }
        previousState = state;
        if (!disableSources.isEmpty()) {
            state = 1;
        } else if (!pauseSources.isEmpty()) {
            state = showWanted ? 3 : 5;
        } else {
            state = showWanted ? 2 : 4;
        }
        return state;
    }
}
