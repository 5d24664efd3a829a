// Stand-in for the Google Mobile Ads "Next-Gen" SDK (not served by any registry): settings applied
// to every request.
package com.google.android.libraries.ads.mobile.sdk.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builder-made request settings: age treatment defaults to UNSPECIFIED, and test device ids
 * default to an empty list, copied unmodifiable when set.
 */
public final class RequestConfiguration {
    private final AgeRestrictedTreatment ageRestrictedTreatment;
    private final List<String> testDeviceIds;

    private RequestConfiguration(AgeRestrictedTreatment ageRestrictedTreatment, List<String> testDeviceIds) {
        this.ageRestrictedTreatment = ageRestrictedTreatment;
        this.testDeviceIds = testDeviceIds;
    }

    public AgeRestrictedTreatment getAgeRestrictedTreatment() { return ageRestrictedTreatment; }

    public List<String> getTestDeviceIds() { return testDeviceIds; }

    public static final class Builder {
        private AgeRestrictedTreatment ageRestrictedTreatment = AgeRestrictedTreatment.UNSPECIFIED;
        private List<String> testDeviceIds = Collections.emptyList();

        public Builder setAgeRestrictedTreatment(AgeRestrictedTreatment treatment) { ageRestrictedTreatment = treatment; return this; }

        public Builder setTestDeviceIds(List<String> ids) { testDeviceIds = Collections.unmodifiableList(new ArrayList<>(ids)); return this; }

        public RequestConfiguration build() { return new RequestConfiguration(ageRestrictedTreatment, testDeviceIds); }
    }
}
