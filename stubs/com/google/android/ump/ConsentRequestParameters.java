// Stand-in for the Google User Messaging Platform SDK (not served by any registry): the parameters
// of a consent information update.
package com.google.android.ump;

public final class ConsentRequestParameters {
    public static final class Builder {
        /** The stand-in's consent status does not depend on the age tag. */
        public Builder setTagForUnderAgeOfConsent(boolean tag) { return this; }

        public ConsentRequestParameters build() { return new ConsentRequestParameters(); }
    }
}
