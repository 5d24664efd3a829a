/*
 * Resolves the effective audience. Any mode other than MIXED_UNKNOWN stands as it is, while
 * MIXED_UNKNOWN is decided by age once a non-negative age is set. setAge tells every registered
 * listener, which can then read the resolved mode again.
 */
package com.caltavia.ttplugins.privacysettings.audience;

import com.caltavia.ttplugins.core.enums.AudienceMode;
import com.caltavia.ttplugins.core.interfaces.TTPIageSetListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The game's audience: children, not children, or mixed, where the user's age decides once it is set. */
public class AudienceInfo {
    private static final int AGE_OF_CONSENT = 13;

    public final AudienceMode audienceMode;
    /** Negative while unknown. */
    public volatile int age = -1;
    public final List<TTPIageSetListener> ageSetListeners = new CopyOnWriteArrayList<>();

    public AudienceInfo(AudienceMode audienceMode) {
        this.audienceMode = audienceMode;
    }

    public AudienceMode getAudienceMode() {
        if (audienceMode != AudienceMode.MIXED_UNKNOWN || age < 0) return audienceMode;
        // Example: MIXED_UNKNOWN with age 12 gives CHILDREN, with 13 gives NON_CHILDREN, and with
        // -1 stays MIXED_UNKNOWN.
        return age < AGE_OF_CONSENT ? AudienceMode.CHILDREN : AudienceMode.NON_CHILDREN;
    }

    public boolean isUnderAge() {
        return getAudienceMode() == AudienceMode.CHILDREN;
    }

    public void setAge(int age) {
        this.age = age;
        // Listeners are told on every call, even when the age is unchanged or negative. The
        // copy-on-write list lets listeners register while this loop runs without an exception.
        for (TTPIageSetListener listener : ageSetListeners) {
            listener.onAgeSet();
        }
    }
}
